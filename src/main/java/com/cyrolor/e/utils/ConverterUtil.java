package com.cyrolor.e.utils;

import com.cyrolor.e.app.Tecla;

/**
 * Unit conversions for sizes set from code.
 */
public class ConverterUtil {

    /**
     * Returns the pixels for a size in dp (callers pass dp and use the result as pixels).
     */
    public static int convertPixelsToDp(float dp) {
        return Math.round(dp * Tecla.getInstance().getResources().getDisplayMetrics().density);
    }
}
