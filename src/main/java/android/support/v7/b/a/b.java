/*
 * Resolves color state lists and drawables for a Context. On API 23 and above, color state lists
 * come straight from the framework. Below that, a per-Context cache keyed by resource id is
 * checked first. On a miss the list is inflated from XML with a.a and cached, and if that gives
 * null, d.b is used instead. Each cache entry keeps the Configuration it was inflated under and is
 * dropped once the Context's configuration differs. Drawables are forwarded to h.a().a.
 */
package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.a.d;
import android.support.v7.widget.h;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {
   /**
    * One reusable TypedValue per thread, so isColorInt allocates nothing after the first call on a
    * thread.
    */
   private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal();
   /**
    * Weak keys let a Context's cache go once the Context is collected. Every access is guarded by
    * CACHE_LOCK.
    */
   private static final WeakHashMap<Context, SparseArray<CacheEntry>> CACHES = new WeakHashMap(0);
   private static final Object CACHE_LOCK = new Object();

   public static ColorStateList a(Context context, int resId) {
      ColorStateList colorStateList;
      if(Build.VERSION.SDK_INT >= 23) {
         colorStateList = context.getColorStateList(resId);
      } else {
         // Reaches here only below API 23. A stale entry is evicted inside the lookup, so it also
         // comes back as null here and is re-inflated.
         colorStateList = getCachedColorStateList(context, resId);
         if(colorStateList == null) {
            colorStateList = inflateColorStateList(context, resId);
            if(colorStateList != null) {
               addToCache(context, resId, colorStateList);
            } else {
               // Inflation returns null both for plain color values and for failed XML parses.
               // Neither case is cached, so the next call tries inflation again.
               colorStateList = d.b(context, resId);
            }
         }
      }

      return colorStateList;
   }

   private static TypedValue getTypedValue() {
      TypedValue value = TYPED_VALUE.get();
      if(value == null) {
         value = new TypedValue();
         TYPED_VALUE.set(value);
      }

      return value;
   }

   private static void addToCache(Context context, int resId, ColorStateList colorStateList) {
      // Creating the per-Context array and adding to it happen under the same lock as lookups, so
      // two threads cannot each create an array for one Context.
      synchronized(CACHE_LOCK) {
         SparseArray<CacheEntry> entries = CACHES.get(context);
         if(entries == null) {
            entries = new SparseArray<>();
            CACHES.put(context, entries);
         }

         // SparseArray.append replaces any existing entry with the same id, so a re-inflated list
         // overwrites the evicted one.
         entries.append(resId, new CacheEntry(colorStateList, context.getResources().getConfiguration()));
      }
   }

   public static Drawable b(Context context, int resId) {
      return h.a().a(context, resId);
   }

   private static ColorStateList inflateColorStateList(Context context, int resId) {
      ColorStateList colorStateList;
      // A resource that resolves to a plain color int has no XML to parse, so null sends the
      // caller to the fallback.
      if(isColorInt(context, resId)) {
         colorStateList = null;
      } else {
         Resources resources = context.getResources();
         XmlResourceParser parser = resources.getXml(resId);

         try {
            colorStateList = android.support.v7.b.a.a.a(resources, parser, context.getTheme());
         } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            colorStateList = null;
         }
      }

      return colorStateList;
   }

   private static ColorStateList getCachedColorStateList(Context context, int resId) {
      synchronized(CACHE_LOCK) {
         SparseArray<CacheEntry> entries = CACHES.get(context);
         // The size check skips the id lookup for an empty array left behind after evictions.
         if(entries != null && entries.size() > 0) {
            CacheEntry entry = entries.get(resId);
            if(entry != null) {
               // Cached lists are only valid for the configuration they were inflated with
               if(entry.configuration.equals(context.getResources().getConfiguration())) {
                  return entry.value;
               }

               // Removing the stale entry means a later addToCache starts clean for this id.
               entries.remove(resId);
            }
         }

         return null;
      }
   }

   private static boolean isColorInt(Context context, int resId) {
      Resources resources = context.getResources();
      TypedValue value = getTypedValue();
      // resolveRefs is true, so a reference chain ending in a color is still seen as a color.
      resources.getValue(resId, value, true);
      // Plain color values (TYPE_FIRST_COLOR_INT..TYPE_LAST_COLOR_INT) are not XML resources
      return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
   }

   private static class CacheEntry {
      final ColorStateList value;
      final Configuration configuration;

      CacheEntry(ColorStateList colorStateList, Configuration configuration) {
         this.value = colorStateList;
         this.configuration = configuration;
      }
   }
}
