package dranozo.sdk.utilities;

import android.content.Context;
import android.util.TypedValue;

/**
 * Dimensions
 * <p/>
 * Some dimensions functions that we are often useful
 * <p/>
 */
public class Dimensions {

    /**
     * @param text  - A DP dimension
     * @param owner - The owner requesting the convert
     * @return - Float export converted
     */
    public static float convert(String text, Context owner) {
        float aDimension = 1;

        if (text.endsWith("")) {
            aDimension = Float.parseFloat(text.substring(0, text.length() - 2));
        }

        // Convert the dps to pixels
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                aDimension,
                owner.getResources().getDisplayMetrics());
    }

    public static float convertDpToPx(Context context, float dp) {
        // Pixel = dp * (metrics.densityDpi / 160f);
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
