/*
 * Reads colors, theme attributes, integers and dimensions from a Context's resources, using the
 * newer platform call by API level where one exists. Theme lookups first resolve an attribute to a
 * resource id, and getThemeColor turns that id into a color or falls back to a default.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class ResourceUtils
{

   @SuppressWarnings("deprecation")
   public static final int getColor(final Context context, final int resource_id) throws Resources.NotFoundException
   {
      // Before M, the theme-less Resources.getColor is used; from M on, Context.getColor also
      // applies the context's theme.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? context.getResources().getColor(resource_id) : context.getColor(resource_id);
   }

   public static final int getThemeColor(final Context context, final int id, final int default_color) throws Resources.NotFoundException
   {

      final int resid = ResourceUtils.resolveThemeResourceId(context, id);

      // A resolved id of 0 means no resource, so default_color is returned instead of calling
      // getColor with 0.
      return resid != 0 ? ResourceUtils.getColor(context, resid) : default_color;
   }

   public static final int resolveThemeResourceId(final Context context, final int id, final int default_id) throws Resources.NotFoundException
   {

      final TypedValue typed_value = new TypedValue();

      // With resolveRefs true, an attribute that points at a resource yields that resource's id;
      // an attribute that does not resolve gives default_id.
      return context.getTheme().resolveAttribute(id, typed_value, true) ? typed_value.resourceId : default_id;
   }

   public static final int resolveThemeResourceId(final Context context, final int id) throws Resources.NotFoundException
   {

      return ResourceUtils.resolveThemeResourceId(context, id, 0);
   }

   public static final float dpToPixels(final Context context, final float dp)
   {

      return ResourceUtils.dpToPixels(context.getResources(), dp);
   }

   public static final float dpToPixels(final Resources resources, final float dp)
   {

      return ResourceUtils.dpToPixels(resources.getDisplayMetrics(), dp);
   }

   public static final float dpToPixels(final DisplayMetrics display_metrics, final float dp)
   {

      // Multiplies dp by the display density, e.g. 16 dp at density 2.0 gives 32 px.
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, display_metrics);
   }

   public static final boolean areIntegersEqual(final Context context, final int id1, final int id2) throws Resources.NotFoundException
   {

      return ResourceUtils.areResourceIntegersEqual(context.getResources(), id1, id2);
   }

   public static final boolean areResourceIntegersEqual(final Resources resources, final int id1, final int id2) throws Resources.NotFoundException
   {

      return resources.getInteger(id1) == resources.getInteger(id2);
   }

   public static final boolean areResourceIdsEqual(final Context context, final int resid1, final int resid2)
   {

      final Resources resources = context.getResources();

      final TypedValue type1 = new TypedValue();
      final TypedValue type2 = new TypedValue();

      // References are followed to the end, so two ids that alias the same resource compare equal.
      resources.getValue(resid1, type1, true);
      resources.getValue(resid2, type2, true);

      return type1.resourceId == type2.resourceId;
   }

   @SuppressWarnings("deprecation")
   public static final Spanned fromHtml(String string)
   {

      // On N and later, FROM_HTML_MODE_LEGACY keeps the output of the single-argument call used
      // before N.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(string)
            : Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
   }
}
