// Stand-in for collection's LongSparseArray: sorted long keys, with DELETED marking removed values.
package unnamed;

import java.util.Arrays;

public final class ConstantStateCache {
    public static final Object DELETED = new Object();
    public long[] keys = new long[10];
    public Object[] values = new Object[10];
    public int size;
    public boolean garbage;

    public void put(long key, Object value) {
        int i = AppUtils.binarySearchLong(keys, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        // Unlike LongSparseArray, this stub never reuses a DELETED slot at the insertion point and
        // never compacts when garbage is set; it always shifts and doubles.
        i = ~i;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }
}
