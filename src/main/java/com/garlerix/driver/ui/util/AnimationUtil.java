/*
 * Builds vertical slide animators that move a view in from above or out upward, each measured by
 * the view's own height. The show animator makes the view visible when it starts. The hide
 * animator makes it invisible when it ends, so the view keeps its layout space. Callers receive
 * the animator and must start it themselves.
 */
package com.garlerix.driver.ui.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class AnimationUtil {

    public static ObjectAnimator getShowFromTopAnimator(final View object) {
        // Runs from one view-height above the resting place down to 0, e.g. height 120 gives -120
        // to 0; the height is read now, so a view not yet laid out has height 0 and does not move.
        ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(object, "translationY", -object.getHeight(), 0);
        moveAnimator.setInterpolator(new DecelerateInterpolator());
        moveAnimator.addListener(new ObjectAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                object.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animator) {

            }
            @Override
            public void onAnimationCancel(Animator animator) {

            }
            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        return moveAnimator;
    }

    public static ObjectAnimator getHideToTopAnimator(final View object) {
        // Goes from 0 up to minus the height, with acceleration, so the view leaves its place
        // faster as it goes.
        ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(object, "translationY", 0, -object.getHeight());
        moveAnimator.setInterpolator(new AccelerateInterpolator());
        moveAnimator.addListener(new ObjectAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                object.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        return moveAnimator;
    }
}
