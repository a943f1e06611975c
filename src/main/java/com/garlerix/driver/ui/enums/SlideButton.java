/*
 * A SeekBar that checks the release after the normal touch handling. It calls handleSlide only for
 * ACTION_UP with progress above 90 while enabled. ACTION_UP and ACTION_CANCEL both reset progress
 * to 0.
 */
package com.garlerix.driver.ui.enums;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Slide-to-confirm bar: letting go past 90 calls the listener; it always springs back to 0.
 */
public class SlideButton extends SeekBar {

    private SlideButtonListener listener;

    public SlideButton(Context context) {
        super(context);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getAction();
        // Runs after super so getProgress holds the final drag position; a disabled bar keeps its
        // progress.
        if (isEnabled() && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            // A cancel gesture only resets and never confirms; 90 is an absolute progress value,
            // whatever the bar's max is.
            if (action == MotionEvent.ACTION_UP && getProgress() > 90 && listener != null) {
                listener.handleSlide();
            }
            setProgress(0);
        }
        return handled;
    }

    public void setSlideButtonListener(SlideButtonListener listener) {
        this.listener = listener;
    }
}
