/*
 * Recycles entries through a shared pool holding up to 20, creating a new one when the pool is
 * empty.
 */
package unnamed;

import androidx.core.util.Pools;

public final class PooledEntry {

	public static final Pools.SimplePool pool;

	static {
		pool = new Pools.SimplePool(20);
	}

	public int index;
	public Holder first, second;

	public static PooledEntry obtain() {
		PooledEntry entry = (PooledEntry) pool.acquire();
		return entry == null ? new PooledEntry() : entry;
	}

}
