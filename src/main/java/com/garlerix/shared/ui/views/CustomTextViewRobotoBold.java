package com.garlerix.shared.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for Roboto Bold text. The app bundles no Roboto font, so it draws with the system
 * font.
 */
public class CustomTextViewRobotoBold extends TextView {

    public CustomTextViewRobotoBold(Context context) {
        super(context);
    }

    public CustomTextViewRobotoBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextViewRobotoBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
