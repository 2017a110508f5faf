/*
 * Loads drawables for a Context and tints them. getDrawable goes through getDrawableInternal,
 * which first checks that a test resource inflates to a platform VectorDrawable, then tries
 * getCachedDrawable, falls back to context.getDrawable and passes the result through tintDrawable.
 * getCachedDrawable keeps weak references to constant states, keyed per Context by asset cookie
 * and resource data. tintDrawable applies either a ColorStateList from getTintList, which is also
 * cached per Context, or a shared PorterDuffColorFilter chosen from theme attributes. While
 * tintHelper is null, no tinting rule applies.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.obdalin.timelog.activation.R;

public final class DrawableManager {
    /**
     * Static, so one cache serves every caller; its keys are the ints built in
     * getPorterDuffColorFilter.
     */
    public static final ColorFilterCache colorFilterCache = new ColorFilterCache(6);
    public static final PorterDuff.Mode defaultTintMode = PorterDuff.Mode.SRC_IN;
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    public static DrawableManager instance;
    /**
     * Reused for every resource lookup in getCachedDrawable instead of allocating one per call.
     */
    public TypedValue typedValue;
    /**
     * Becomes true once the vector check in getDrawableInternal passes; a failed check resets it,
     * so the check runs again on the next call.
     */
    public boolean vectorChecked;
    public TintHelper tintHelper;
    /**
     * Maps each Context to its TintListCache, created on the first cached tint; weak keys let a
     * Context that is no longer referenced elsewhere drop its entries.
     */
    public WeakHashMap tintListCache;
    /**
     * Maps each Context to a ConstantStateCache of weakly held constant states; like
     * tintListCache, its keys are weak.
     */
    public final WeakHashMap drawableCache = new WeakHashMap(0);
    public static synchronized DrawableManager getInstance() {
        if (instance == null) {
            instance = new DrawableManager();
        }

        return instance;
    }

    /**
     * The key is (31 + color) * 31 + mode.hashCode(); for color 1 that is 992 plus the mode's
     * hash. Lookup and insert use the same sum, so a filter created once is handed out again for
     * the same pair.
     */
    public static synchronized PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        int hash = (31 + color) * 31;
        PorterDuffColorFilter filter = (PorterDuffColorFilter) colorFilterCache.get(mode.hashCode() + hash);

        if (filter == null) {
            filter = new PorterDuffColorFilter(color, mode);
            colorFilterCache.put(mode.hashCode() + hash, filter);
        }

        return filter;
    }

    public final Drawable getCachedDrawable(Context context, int resId) {
        if (typedValue == null) {
            typedValue = new TypedValue();
        }

        TypedValue tv = typedValue;
        // With resolveRefs true, references are followed to the final value, so aliases of the
        // same file produce the same cookie and data.
        context.getResources().getValue(resId, tv, true);
        // The asset cookie fills the upper 32 bits and data the lower, so cookie 2 with data 5
        // gives 0x0000000200000005.
        long key = (long) tv.assetCookie << 32 | tv.data;
        Drawable drawable;

        // All reads and writes of drawableCache happen under this instance's monitor.
        synchronized (this) {
            ConstantStateCache cache = (ConstantStateCache) drawableCache.get(context);

            if (cache == null) {
                drawable = null;
            } else {
                // A negative index means the key is absent; that case and a DELETED slot are both
                // treated as a miss.
                int index = AppUtils.binarySearchLong(cache.keys, cache.size, key);
                Object value;
                if (index < 0 || (value = cache.values[index]) == ConstantStateCache.DELETED) {
                    value = null;
                }
                WeakReference weak = (WeakReference) value;

                if (weak != null) {
                    Drawable.ConstantState cs = (Drawable.ConstantState) weak.get();

                    if (cs != null) {
                        // Each hit builds a new Drawable from the shared constant state, so
                        // callers never receive the same instance twice.
                        drawable = cs.newDrawable(context.getResources());
                    } else {
                        // The constant state was collected, so mark its entry as deleted
                        int staleIndex = AppUtils.binarySearchLong(cache.keys, cache.size, key);
                        // Searches again and marks the slot only if it is still live, so an entry
                        // that is already deleted is left unchanged.
                        if (staleIndex >= 0 && cache.values[staleIndex] != ConstantStateCache.DELETED) {
                            cache.values[staleIndex] = ConstantStateCache.DELETED;
                            cache.garbage = true;
                        }
                        drawable = null;
                    }
                } else {
                    drawable = null;
                }
            }
        }

        if (drawable != null) {
            return drawable;
        } else {
            // Do we need to inflate using TintHelper?
            if (tintHelper != null && resId == R.drawable.abc_cab_background_top_material) {
                // The contextual action bar top background is built as two layers, the internal
                // background drawn under the alpha top layer; each layer comes through getDrawable
                // and is tinted on its own.
                drawable = new LayerDrawable(new Drawable[] {getDrawable(context, R.drawable.abc_cab_background_internal_bg), getDrawable(context, R.drawable.abc_cab_background_top_mtrl_alpha)});
            }

            // Only this composed drawable reaches the cache; resources inflated by
            // context.getDrawable in getDrawableInternal are never stored here.
            if (drawable != null) {
                // Copies the resource's changing configurations onto the drawable before its
                // constant state is taken.
                drawable.setChangingConfigurations(tv.changingConfigurations);

                synchronized (this) {
                    Drawable.ConstantState drawableCs = drawable.getConstantState();

                    // A drawable without a constant state cannot be recreated later, so it is
                    // returned without being cached.
                    if (drawableCs == null) {
                        return drawable;
                    }

                    ConstantStateCache cache = (ConstantStateCache) this.drawableCache.get(context);
                    if (cache == null) {
                        cache = new ConstantStateCache();
                        this.drawableCache.put(context, cache);
                    }

                    // Held weakly so the cache alone does not keep the constant state alive; a
                    // collected entry is marked DELETED on its next lookup.
                    cache.put(key, new WeakReference(drawableCs));
                }
            }

            return drawable;
        }
    }

    /**
     * Non-failing entry point: a resource that matches no tinting rule comes back untinted rather
     * than null.
     */
    public final synchronized Drawable getDrawable(Context context, int resId) {
        return this.getDrawableInternal(context, resId, false);
    }

    /**
     * Precondition: abc_vector_test must inflate to the platform VectorDrawable, otherwise every
     * call throws IllegalStateException until the check passes. A cache miss falls back to
     * context.getDrawable, which throws for an unknown id. With failIfNotKnown, tintDrawable may
     * turn a loaded drawable into null.
     */
    public final synchronized Drawable getDrawableInternal(Context context, int resId, boolean failIfNotKnown) {
        if (!this.vectorChecked) {
            // Set before the nested getDrawable call, so that call skips this check instead of
            // recursing into it.
            this.vectorChecked = true;
            Drawable d = this.getDrawable(context, R.drawable.abc_vector_test);
            if (d == null || !"android.graphics.drawable.VectorDrawable".equals(d.getClass().getName())) {
                this.vectorChecked = false;
                throw new IllegalStateException("This app has been built with an incorrect configuration. Please configure your build for VectorDrawableCompat.");
            }
        }

        Drawable drawable = getCachedDrawable(context, resId);

        if (drawable == null) {
            drawable = context.getDrawable(resId);
        }

        if (drawable != null) {
            drawable = tintDrawable(context, resId, failIfNotKnown, drawable);
        }

        if (drawable != null) {
            Rect emptyRect = DrawableUtils.EMPTY_RECT;
        }

        return drawable;
    }

    /**
     * Checks the Context's cache first, then asks tintHelper, and caches only non-null results, so
     * a resource without a tint list is asked for again on every call.
     */
    public final synchronized ColorStateList getTintList(Context context, int resId) {
        ColorStateList tint = null;

        // Check the cache tint list
        if (tintListCache != null) {
            TintListCache contextCache = (TintListCache) tintListCache.get(context);
            if (contextCache != null) {
                tint = contextCache.get(resId);
            }
        }

        if (tint == null) {
            // Use tint helper
            tint = tintHelper != null ? tintHelper.getTintListForResource(context, resId) : null;

            if (tint != null) {
                // Add it to the cache tint list
                if (tintListCache == null) {
                    tintListCache = new WeakHashMap();
                }
                TintListCache contextCache = (TintListCache) tintListCache.get(context);
                if (contextCache == null) {
                    contextCache = new TintListCache();
                    tintListCache.put(context, contextCache);
                }
                contextCache.put(resId, tint);
            }
        }

        return tint;
    }

    public final Drawable tintDrawable(Context context, int resId, boolean failIfNotKnown, Drawable drawable) {
        ColorStateList tintList = getTintList(context, resId);

        if (tintList != null) {
            // Mutate first if that is safe for this drawable
            if (DrawableUtils.canSafelyMutate(drawable)) {
                // mutate gives this drawable its own state, so the tint does not spread to other
                // drawables that share the constant state.
                drawable = drawable.mutate();
            }

            drawable.setTintList(tintList);

            // The switch thumb blends its tint with MULTIPLY instead of the drawable's default
            // tint mode.
            if (tintHelper != null && resId == R.drawable.abc_switch_thumb_material) {
                drawable.setTintMode(PorterDuff.Mode.MULTIPLY);
            }
        } else if (tintHelper != null && (resId == R.drawable.abc_ratingbar_material || resId == R.drawable.abc_ratingbar_indicator_material || resId == R.drawable.abc_ratingbar_small_material)) {
            // These rating bar resources are cast to LayerDrawable; any other type throws
            // ClassCastException. The background layer takes the muted control-normal color, and
            // both progress layers take the activated color.
            LayerDrawable ratingBar = (LayerDrawable) drawable;
            TintHelper.setPorterDuffColorFilter(ratingBar.findDrawableByLayerId(android.R.id.background), ThemeUtils.getMutedThemeAttrColor(context, R.attr.colorControlNormal), TintModes.DEFAULT_MODE);
            TintHelper.setPorterDuffColorFilter(ratingBar.findDrawableByLayerId(android.R.id.secondaryProgress), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), TintModes.DEFAULT_MODE);
            TintHelper.setPorterDuffColorFilter(ratingBar.findDrawableByLayerId(android.R.id.progress), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), TintModes.DEFAULT_MODE);
        } else if (tintHelper != null && resId == R.drawable.abc_seekbar_track_material) {
            // Seek bar track: the background and secondary progress layers take
            // colorControlNormal, while the progress layer takes colorControlActivated.
            LayerDrawable seekBarTrack = (LayerDrawable) drawable;
            TintHelper.setPorterDuffColorFilter(seekBarTrack.findDrawableByLayerId(android.R.id.background), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlNormal), TintModes.DEFAULT_MODE);
            TintHelper.setPorterDuffColorFilter(seekBarTrack.findDrawableByLayerId(android.R.id.secondaryProgress), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlNormal), TintModes.DEFAULT_MODE);
            TintHelper.setPorterDuffColorFilter(seekBarTrack.findDrawableByLayerId(android.R.id.progress), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), TintModes.DEFAULT_MODE);
        } else {
            // Records whether a filter was applied, so failIfNotKnown can reject drawables that no
            // rule touched.
            boolean tinted = false;

            if (tintHelper != null) {
                PorterDuff.Mode tintMode = TintModes.DEFAULT_MODE;
                int colorAttr = 0;
                boolean colorAttrSet = false;
                // -1 means the drawable's alpha is left unchanged.
                int alpha = -1;

                // The id lists are checked in order, and the first match decides the color
                // attribute and the mode.
                if (TintHelper.arrayContains(tintHelper.controlNormalIds, resId)) {
                    colorAttr = R.attr.colorControlNormal;
                    colorAttrSet = true;
                } else if (TintHelper.arrayContains(tintHelper.controlActivatedIds, resId)) {
                    colorAttr = R.attr.colorControlActivated;
                    colorAttrSet = true;
                } else if (TintHelper.arrayContains(tintHelper.backgroundMultiplyIds, resId)) {
                    colorAttr = android.R.attr.colorBackground;
                    colorAttrSet = true;
                    // Only ids in the background-multiply list use MULTIPLY in this branch; every
                    // other rule keeps TintModes.DEFAULT_MODE.
                    tintMode = PorterDuff.Mode.MULTIPLY;
                } else if (resId == R.drawable.abc_list_divider_mtrl_alpha) {
                    colorAttr = android.R.attr.colorForeground;
                    colorAttrSet = true;
                    // Math.round(40.8F) is 41 out of 255, about 16 percent opacity, for the list
                    // divider.
                    alpha = Math.round(40.8F);
                } else if (resId == R.drawable.abc_dialog_material_background) {
                    colorAttr = android.R.attr.colorBackground;
                    colorAttrSet = true;
                }

                if (colorAttrSet) {
                    Drawable target;
                    if (DrawableUtils.canSafelyMutate(drawable)) {
                        target = drawable.mutate();
                    } else {
                        target = drawable;
                    }

                    int color = ThemeUtils.getThemeAttrColor(context, colorAttr);
                    PorterDuffColorFilter filter;
                    synchronized (TintModes.class) {
                        filter = getPorterDuffColorFilter(color, tintMode);
                    }
                    // The filter object is shared through the static cache, so drawables with the
                    // same color and mode get the same instance.
                    target.setColorFilter(filter);

                    if (alpha != -1) {
                        target.setAlpha(alpha);
                    }
                    tinted = true;
                }
            }

            // A resource that matched no rule yields null when the caller asked for known
            // resources only; while tintHelper is null, nothing sets tinted.
            if (!tinted && failIfNotKnown) {
                return null;
            }
        }

        return drawable;
    }
}
