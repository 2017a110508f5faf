// Stand-in for appcompat's ResourceManagerInternal.ColorFilterLruCache.
package unnamed;

import android.util.LruCache;

public final class ColorFilterCache extends LruCache {
    public ColorFilterCache(int maxSize) {
        super(maxSize);
    }
}
