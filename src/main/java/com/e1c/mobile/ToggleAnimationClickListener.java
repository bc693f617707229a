/*
 * A click handler that toggles a floating toolbar between its collapsed main size and its expanded
 * overflow size. Each click swaps in and starts the matching animated icon. It builds width,
 * height and handle-translation animations from the content container's current geometry and loads
 * them into the owner's reusable set for that direction. It then starts that set on the container,
 * flips owner.expanded, and fades the primary and secondary panels.
 */
package com.e1c.mobile;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;

public final class ToggleAnimationClickListener implements View.OnClickListener {
    public final FloatingToolbar owner;
    public final ImageButton button;

    public ToggleAnimationClickListener (FloatingToolbar owner, ImageButton button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        ImageButton button = this.button;
        FloatingToolbar owner = this.owner;
        // The branch follows the state before this click. The flag flips right after the set
        // starts.
        boolean isExpanded = owner.expanded;
        if (isExpanded) {
            button.setImageDrawable(owner.collapseIcon);
            ((AnimatedVectorDrawable) owner.collapseIcon).start();
            // Collapsing targets mainSize.
            ViewSize size = owner.mainSize;
            int newWidth = size.width;
            View view = owner.contentContainer;
            int viewWidth = view.getWidth();
            // f and g are the container's left and right edges in parent coordinates.
            float f = view.getX();

            int height = view.getHeight();
            float g = f + view.getWidth();

            Animation widthAnim = new ViewSlideAnimation(owner, newWidth, viewWidth, f, g, 1);

            int newHeight = size.height;
            // f is reused as the container's bottom edge for the height animation.
            f = view.getY()+height;

            Animation heightAnim = new VerticalSlideAnimation(owner, newHeight, height, f, 1);

            float handleX = owner.handleView.getX();
            float targetX;
            // The handle target moves by the container width less the handle width, e.g. a handle
            // at x 500, container width 600 and handle width 48 give 1052 left-to-right.
            if (owner.isRtl()) {
                targetX = handleX - viewWidth + owner.handleView.getWidth();
            }
            else {
                targetX = handleX + viewWidth - owner.handleView.getWidth();
            }
            // viewWidth becomes the TranslateXAnimation offset baseline that corrects for the
            // container's width changing during the animation.
            Animation translateXAnim = new TranslateXAnimation(owner, handleX, targetX, viewWidth, 0);

            // When collapsing, width and handle use slideInterpolator and height uses
            // resizeInterpolator. Expanding swaps the interpolators for width and height.
            widthAnim.setInterpolator(owner.slideInterpolator);
            widthAnim.setDuration(owner.getAnimationDuration());
            heightAnim.setInterpolator(owner.resizeInterpolator);
            heightAnim.setDuration(owner.getAnimationDuration());
            translateXAnim.setInterpolator(owner.slideInterpolator);
            translateXAnim.setDuration(owner.getAnimationDuration());


            AnimationSet animationSet = owner.collapseAnimation;
            // The set is reused, so its old animations are cleared before the new ones are added.
            // Without this they would pile up across clicks.
            animationSet.getAnimations().clear();
            animationSet.addAnimation(widthAnim);
            animationSet.addAnimation(heightAnim);
            animationSet.addAnimation(translateXAnim);
            view.startAnimation(animationSet);
            owner.expanded = false;

            // The primary panel fades in over 100 ms while the secondary fades out over 150 ms.
            // withLayer uses a hardware layer during each fade.
            owner.primaryPanel
                 .animate()
                 .alpha(1.0F)
                 .withLayer()
                 .setInterpolator(owner.fadeInInterpolator)
                 .setDuration(100L)
                 .start();

            owner.secondaryPanel
                 .animate()
                 .alpha(0.0F)
                 .withLayer()
                 .setInterpolator(owner.fadeOutInterpolator)
                 .setDuration(150L)
                 .start();
        } else {
            button.setImageDrawable(owner.expandIcon);
            ((AnimatedVectorDrawable) owner.expandIcon).start();
            // Expanding targets overflowSize.
            ViewSize size = owner.overflowSize;
            int newWidth = size.width;
            View view = owner.contentContainer;

            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            // f first holds the container top, then is reused for the handle's x.
            float f = view.getY();
            float x = view.getX();

            float g = x + view.getWidth();

            Animation widthAnim = new ViewSlideAnimation(owner, newWidth, viewWidth, x, g, 0);

            Animation heightAnim = new VerticalSlideAnimation(owner, size.height, viewHeight, f, 0);

            f = owner.handleView.getX();
            float targetX;
            if (owner.isRtl()) {
                // The target uses the new width, not the current one, e.g. a handle at 1052, new
                // width 600 and handle width 48 give 500 left-to-right.
                targetX = f + newWidth - owner.handleView.getWidth();
            }
            else {
                targetX = f - newWidth + owner.handleView.getWidth();
            }
            Animation translateXAnim = new TranslateXAnimation(owner, f, targetX, viewWidth, 1);

            widthAnim.setInterpolator(owner.resizeInterpolator);
            widthAnim.setDuration(owner.getAnimationDuration());
            heightAnim.setInterpolator(owner.slideInterpolator);
            heightAnim.setDuration(owner.getAnimationDuration());
            translateXAnim.setInterpolator(owner.slideInterpolator);
            translateXAnim.setDuration(owner.getAnimationDuration());

            AnimationSet animationSet = owner.expandAnimation;

            // The reusable expand set is cleared first so only this click's three animations run.
            animationSet.getAnimations().clear();
            animationSet.addAnimation(widthAnim);
            animationSet.addAnimation(heightAnim);
            animationSet.addAnimation(translateXAnim);

            view.startAnimation(animationSet);
            owner.expanded = true;

            owner.primaryPanel
                 .animate()
                 .alpha(0.0F)
                 .withLayer()
                 .setInterpolator(owner.fadeOutInterpolator)
                 .setDuration(250L)
                 .start();

            // The secondary panel becomes opaque at once, with no fade, while the primary fades
            // out over 250 ms.
            owner.secondaryPanel
                 .setAlpha(1.0F);
        }
    }
}
