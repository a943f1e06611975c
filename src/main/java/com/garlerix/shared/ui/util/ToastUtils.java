/*
 * Shows a new Toast on the given context for each call, from text or a string resource, short or
 * long.
 */
package com.garlerix.shared.ui.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private ToastUtils() {
        //static
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * resId must be a string resource id; an id that does not resolve throws
     * Resources.NotFoundException rather than showing the number.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
