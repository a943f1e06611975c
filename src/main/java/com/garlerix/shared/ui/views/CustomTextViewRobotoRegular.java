package com.garlerix.shared.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for Roboto Regular text. The app bundles no Roboto font, so it draws with the system
 * font.
 */
public class CustomTextViewRobotoRegular extends TextView {

    public CustomTextViewRobotoRegular(Context context) {
        super(context);
    }

    public CustomTextViewRobotoRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextViewRobotoRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
