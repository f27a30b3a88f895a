/*
 * Caches Typefaces loaded from assets, keyed by asset name, so a font file is normally read once.
 * The cache is an anonymous AtomicReferenceFieldUpdater whose methods all read and write a private
 * HashMap, and loadTypeface uses its get and compareAndSet.
 */
package app.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class TypefaceCache {

    private static final AtomicReferenceFieldUpdater<String, Typeface> typefaceCache
            = new AtomicReferenceFieldUpdater<String, Typeface>() {

        private final Map<String, Typeface> cache = new HashMap<>();

        @Override
        public Typeface get(String obj) {
            return cache.get(obj);
        }

        @Override
        public void set(String obj, Typeface newValue) {
            cache.put(obj, newValue);
        }

        @Override
        public void lazySet(String obj, Typeface newValue) {
            set(obj, newValue);
        }

        @Override
        public boolean weakCompareAndSet(String obj, Typeface expect, Typeface update) {
            return compareAndSet(obj, expect, update);
        }

        // Compares by reference: the put happens only when the current entry is exactly expect,
        // with null meaning no entry yet.
        @Override
        public boolean compareAndSet(String obj, Typeface expect, Typeface update) {
            final Typeface prevValue = cache.get(obj);
            if (prevValue != expect)
                return false;
            cache.put(obj, update);
            return true;
        }

    };

    public static Typeface loadTypeface(Context context, String assetName) {
        Typeface typeface = typefaceCache.get(assetName);
        if (typeface != null)
            return typeface;
        typeface = Typeface.createFromAsset(context.getAssets(), assetName);
        // Stores the new typeface only if the name is still unmapped; otherwise the previously
        // cached instance is returned.
        if (typefaceCache.compareAndSet(assetName, null, typeface))
            return typeface;
        return typefaceCache.get(assetName);
    }

}
