/*
 * Drives property animations on IView-backed Android views through one custom animation set per
 * view. The static apply methods set a property directly unless an animation of that kind is
 * running. In that case they store the value in the set, and the matching remove method restores
 * it once the animation is detached. The static create methods build one animation per property,
 * optionally starting from the value a running animation currently shows. The static addAnimation
 * configures timing and easing and then hands the animation to the view's set, which keeps a bit
 * mask of running kinds and cached matrix and bounds answers updated on every add, detach and end.
 */
package com.e1c.mobile.anim;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.e1c.mobile.App;
import com.e1c.mobile.RotationAnimation;
import com.e1c.mobile.ScaleAnimator;
import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.FadeAnimation;
import com.e1c.mobile.BackgroundColorAnimation;
import com.e1c.mobile.BorderColorAnimation;
import com.e1c.mobile.BoundsAnimation;
import com.e1c.mobile.FrameAnimation;
import com.e1c.mobile.AnimationController;
import com.e1c.mobile.PositionAnimation;

import java.util.List;

import interpolator.CustomInterpolator;

/** Class to manage animations */
public class AnimationSet extends android.view.animation.AnimationSet implements
        Animation.AnimationListener {
    /**
     * Target view. It is cast to android View wherever alpha, rotation or scale are read or
     * written, so it must be a View subclass as well as an IView.
     */
    public final IView view;
    // Bits 0x01..0x40: running animation kinds (alpha, background, border, bounds,
    // position, rotation, scale). 0x80/0x200/0x100: matrix/bounds/fill-after state
    // needs recheck. 0x400/0x1000/0x800: some animation changes matrix/bounds/fill-after.
    public int animationFlags;
    /**
     * Frame animation currently in the set, kept so that setFrames can detach it when new frames
     * arrive or frames are cleared; null when there is none.
     */
    public FrameAnimation frameAnimation;
    /**
     * Values the view should hold once the matching animation is removed. They are filled from the
     * view when an alpha, rotation or scale animation is added, and overwritten by applyAlpha,
     * applyRotation and applyScale while it runs.
     */
    public float savedAlpha, savedRotation, savedScaleX, savedScaleY;
    /**
     * Target colors written by applyBackgroundColor and applyBorderColor during a color animation
     * and restored by the remove methods; unlike savedAlpha they are not read from the view when
     * the animation is added.
     */
    public int savedBackgroundColor, savedBorderColor;
    /**
     * Target position stored by applyPosition during a position animation and applied by
     * removePositionAnimation.
     */
    public float positionX, positionY;
    /**
     * Target bounds stored by applyBounds during a bounds animation and applied by
     * removeBoundsAnimation.
     */
    public float boundsLeft, boundsTop, boundsRight, boundsBottom;
    /**
     * Shared interpolator instances chosen by code in the static addAnimation; one object serves
     * every animation in every set.
     */
    public static final LinearInterpolator linearInterpolator =
            new LinearInterpolator();
    public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator
            = new AccelerateDecelerateInterpolator();
    public static final AccelerateInterpolator accelerateInterpolator
            = new AccelerateInterpolator();
    public static final DecelerateInterpolator decelerateInterpolator
            = new DecelerateInterpolator();
    /**
     * Used for any interpolator code outside 0 to 3.
     */
    public static final CustomInterpolator customInterpolator =
            new CustomInterpolator();
    /**
     * Scratch objects shared by all calls. The create methods copy their fields out immediately,
     * so a value read from them is only valid until the next call fills them.
     */
    public static final RectF tmpBounds = new RectF();
    public static final PointF tmpPoint = new PointF();

    /**
     * With no set on the view, or with bit 0x20 clear, the view turns at once; otherwise
     * removeRotateAnimation later applies the stored value. view.getAnimation() must be null or an
     * instance of this class, or the cast throws ClassCastException.
     */
    public static void applyRotation(final View view, final float rotation) {
        // While a rotation animation runs, only remember the target value.
        final AnimationSet animationSet =
                (AnimationSet) view.getAnimation();
        if (animationSet == null || (animationSet.animationFlags & 0x20) == 0) {
            view.setRotation(rotation);
        } else {
            animationSet.savedRotation = rotation;
        }
    }

    /**
     * Same deferral as applyRotation, but for both axes under bit 0x40. The pair is stored
     * together, so removeScaleAnimation restores X and Y exactly as given.
     */
    public static void applyScale(final View view, final float scaleX, final float scaleY) {
        // While a scale animation runs, only remember the target value.
        final AnimationSet animationSet =
                (AnimationSet) view.getAnimation();
        if (animationSet == null || (animationSet.animationFlags & 0x40) == 0) {
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
        } else {
            animationSet.savedScaleX = scaleX;
            animationSet.savedScaleY = scaleY;
        }
    }

    /**
     * Sets alpha, deferring it to removeAlphaAnimation while bit 0x01 is set; the deferred branch
     * skips the layer handling below entirely.
     */
    public static void applyAlpha(final View view, final float alpha) {
        // While an alpha animation runs, only remember the target value.
        final AnimationSet animationSet =
                (AnimationSet) view.getAnimation();
        if (animationSet != null && (animationSet.animationFlags & 0x01) != 0) {
            animationSet.savedAlpha = alpha;
        } else {
            // Runs only on API levels 24 and 25 (N and N_MR1) and only for partial transparency;
            // alpha 1.0 goes straight to setAlpha.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                    && alpha < 1.0f) {
                final ViewGroup viewGroup = (ViewGroup) view.getParent();
                // A parent that already has a software or hardware layer is left alone; only
                // LAYER_TYPE_NONE parents are checked and possibly switched.
                if (viewGroup != null && viewGroup.getLayerType() == View.LAYER_TYPE_NONE) {
                    final int childCount = viewGroup.getChildCount();
                    final int[] pos = new int[2];
                    // Stays 0 by 0 when no activity is available. screenWidth is then 0, and the
                    // edge test below holds for the first child checked that has a non-negative x
                    // and width.
                    final Point displaySize = new Point();
                    final Activity activity = App.sActivity;
                    if (activity != null) {
                        activity.getWindowManager().getDefaultDisplay()
                                .getRealSize(displaySize);
                    }
                    final int screenWidth = displaySize.x;
                    // Render the parent in a hardware layer when one of its children
                    // reaches past the screen edges.
                    for (int i = childCount - 1; i >= 0; i--) {
                        final View childAt = viewGroup.getChildAt(i);
                        childAt.getLocationOnScreen(pos);
                        // Example with a 1080 pixel wide screen: a child at x -10 triggers the
                        // layer, and so does one at x 900 with width 180 (900 + 180 = 1080). One
                        // at x 0 with width 1000 does not. One match is enough, hence the break.
                        if (pos[0] < 0 || pos[0] + childAt.getWidth() >= screenWidth) {
                            viewGroup.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            break;
                        }
                    }
                }
            }
            view.setAlpha(alpha);
        }
    }

    /**
     * Sets the background color or, while bit 0x02 is set, stores it in savedBackgroundColor for
     * removeBackgroundColorAnimation. In the deferred branch the requested color is not shown; if
     * the running animation has no start offset, the view is repainted with that animation's
     * currentColor instead.
     */
    public static void applyBackgroundColor(final View view, final int color) {
        // While a background color animation runs, only remember the target value.
        final AnimationSet animationSet =
                (AnimationSet) view.getAnimation();
        if (animationSet == null || (animationSet.animationFlags & 0x02) == 0) {
            view.setBackgroundColor(color);
        } else {
            final BackgroundColorAnimation drawables =
                    (BackgroundColorAnimation)
                            animationSet.findAnimation(0x02, BackgroundColorAnimation.class);
            // An animation without start offset shows its current color right away.
            if (drawables.getStartOffset() == 0) {
                ((IView) view).setBackgroundColor(drawables.currentColor);
            }
            animationSet.savedBackgroundColor = color;
        }
    }

    /**
     * Border counterpart of applyBackgroundColor, using bit 0x04, BorderColorAnimation and
     * savedBorderColor. Both branches call through IView, so the view must implement it.
     */
    public static void applyBorderColor(final View view, final int color) {
        // While a border color animation runs, only remember the target value.
        final AnimationSet animationSet =
                (AnimationSet) view.getAnimation();
        if (animationSet == null || (animationSet.animationFlags & 0x04) == 0) {
            ((IView) view).setBorderColor(color);
        } else {
            final BorderColorAnimation drawables =
                    (BorderColorAnimation)
                            animationSet.findAnimation(0x04, BorderColorAnimation.class);
            // An animation without start offset shows its current color right away.
            if (drawables.getStartOffset() == 0) {
                ((IView) view).setBorderColor(drawables.currentColor);
            }
            animationSet.savedBorderColor = color;
        }
    }

    /**
     * Moves the view through IView.setPosition. Under bit 0x10 it instead keeps x and y in
     * positionX and positionY for removePositionAnimation, and re-applies the animation's current
     * point when its start offset is zero.
     */
    public static void applyPosition(final View view, final float x, final float y) {
        // While a position animation runs, only remember the target value.
        final AnimationSet animationSet =
                (AnimationSet) view.getAnimation();
        if (animationSet == null || (animationSet.animationFlags & 0x10) == 0) {
            ((IView) view).setPosition(x, y);
        } else {
            final PositionAnimation positionAnimation =
                    (PositionAnimation)
                            animationSet.findAnimation(0x10, PositionAnimation.class);
            // An animation without start offset shows its current position right away.
            if (positionAnimation.getStartOffset() == 0) {
                ((IView) view).setPosition(positionAnimation.currentX,
                        positionAnimation.currentY);
            }
            animationSet.positionX = x;
            animationSet.positionY = y;
        }
    }

    /**
     * Bounds counterpart of applyPosition under bit 0x08. The four edges go to boundsLeft through
     * boundsBottom, and a zero-offset animation's cur edges are pushed to the view.
     */
    public static void applyBounds(final View view, final float left, final float top,
                                   final float right, final float bottom) {
        // While a bounds animation runs, only remember the target value.
        final AnimationSet animationSet =
                (AnimationSet) view.getAnimation();
        if (animationSet == null || (animationSet.animationFlags & 0x08) == 0) {
            ((IView) view).setBounds(left, top, right, bottom);
        } else {
            final BoundsAnimation boundsAnimation =
                    (BoundsAnimation)
                            animationSet.findAnimation(0x08, BoundsAnimation.class);
            // An animation without start offset shows its current bounds right away.
            if (boundsAnimation.getStartOffset() == 0) {
                ((IView) view).setBounds(boundsAnimation.curLeft, boundsAnimation.curTop,
                        boundsAnimation.curRight, boundsAnimation.curBottom);
            }
            animationSet.boundsLeft = left;
            animationSet.boundsTop = top;
            animationSet.boundsRight = right;
            animationSet.boundsBottom = bottom;
        }
    }

    /**
     * Builds a scale animation. With useAnimFrom, the passed from values are ignored and the start
     * is the running ScaleAnimator's current scale, or the view's own scale when no such animation
     * exists. Example: a running animation showing 1.4 by 1.4 and a new target of 2.0 give a start
     * of 1.4, not the caller's value.
     */
    public static Animation createScaleAnimation(final boolean useAnimFrom,
                                                 float fromScaleX, final float toScaleX,
                                                 float fromScaleY, final float toScaleY,
                                                 final View view) {
        if (useAnimFrom) {
            final AnimationSet animationSet =
                    (AnimationSet) view.getAnimation();
            if (animationSet != null) {
                final ScaleAnimator scaleAnimator =
                        (ScaleAnimator) animationSet.findAnimation(0x40, ScaleAnimator.class);
                if (scaleAnimator != null) {
                    fromScaleX = scaleAnimator.currentScaleX;
                    fromScaleY = scaleAnimator.currentScaleY;
                } else {
                    fromScaleX = view.getScaleX();
                    fromScaleY = view.getScaleY();
                }
            } else {
                fromScaleX = view.getScaleX();
                fromScaleY = view.getScaleY();
            }
        }
        // The current values start equal to from, so create and apply calls made before the first
        // frame read the start value. pivotScale 1.0 and fill-before off are set the same way in
        // createRotateAnimation.
        final ScaleAnimator animation = new ScaleAnimator();
        animation.pivotScale = 1.0f;
        animation.view = (IView) view;
        animation.fromScaleX = fromScaleX;
        animation.currentScaleX = fromScaleX;
        animation.toScaleX = toScaleX;
        animation.fromScaleY = fromScaleY;
        animation.currentScaleY = fromScaleY;
        animation.toScaleY = toScaleY;
        animation.setFillBefore(false);
        return animation;
    }

    /**
     * Rotation counterpart of createScaleAnimation. With useAnimFrom, the start is the running
     * RotationAnimation's currentRotation, or view.getRotation() when there is none. Example: an
     * animation now at 45 degrees and a new target of 90 continue from 45.
     */
    public static Animation createRotateAnimation(final boolean useAnimFrom, float from, final float to,
                                                  final View view) {
        if (useAnimFrom) {
            final AnimationSet animationSet =
                    (AnimationSet) view.getAnimation();
            if (animationSet != null) {
                final RotationAnimation rotationAnimation =
                        (RotationAnimation)
                                animationSet.findAnimation(0x20, RotationAnimation.class);
                if (rotationAnimation != null) {
                    from = rotationAnimation.currentRotation;
                } else {
                    from = view.getRotation();
                }
            } else {
                from = view.getRotation();
            }
        }
        final RotationAnimation animation = new RotationAnimation();
        animation.pivotScale = 1.0f;
        animation.view = (IView) view;
        animation.startRotation = from;
        animation.currentRotation = from;
        animation.endRotation = to;
        animation.setFillBefore(false);
        return animation;
    }

    /**
     * Alpha counterpart. With useAnimFrom, the start comes from a running FadeAnimation's
     * currentAlpha or from the view's alpha. While a fade runs, addAnimation has reset the view's
     * own alpha to 1.0, so view.getAlpha() would then read 1.0 rather than the faded value.
     */
    public static Animation createAlphaAnimation(final boolean useAnimFrom,
                                                 float from, final float to,
                                                 final View view) {
        if (useAnimFrom) {
            final AnimationSet animationSet =
                    (AnimationSet) view.getAnimation();
            if (animationSet != null) {
                final FadeAnimation alphaAnimation =
                        (FadeAnimation)
                                animationSet.findAnimation(0x01, FadeAnimation.class);
                if (alphaAnimation != null) {
                    from = alphaAnimation.currentAlpha;
                } else {
                    from = view.getAlpha();
                }
            } else {
                from = view.getAlpha();
            }
        }
        // No view reference is set on a FadeAnimation here, unlike the scale, rotation, position
        // and bounds animations.
        final FadeAnimation animation = new FadeAnimation();
        animation.fromAlpha = from;
        animation.currentAlpha = from;
        animation.toAlpha = to;
        animation.setFillBefore(false);
        return animation;
    }

    /**
     * Colors are packed ints. With useAnimFrom, the start is a running BackgroundColorAnimation's
     * currentColor or the view's current background color, and setup is left to the animation's
     * own constructor.
     */
    public static Animation createBackgroundColorAnimation(final boolean useAnimFrom,
                                                           int from, final int to,
                                                           final IView view) {
        if (useAnimFrom) {
            final AnimationSet animationSet =
                    (AnimationSet) view.getAnimation();
            if (animationSet != null) {
                final BackgroundColorAnimation bitmapDrawables =
                        (BackgroundColorAnimation)
                                animationSet.findAnimation(0x02, BackgroundColorAnimation.class);
                if (bitmapDrawables != null) {
                    from = bitmapDrawables.currentColor;
                } else {
                    from = view.getBackgroundColor();
                }
            } else {
                from = view.getBackgroundColor();
            }
        }
        return new BackgroundColorAnimation(from, to, view);
    }

    /**
     * Border variant, reading BorderColorAnimation.currentColor or view.getBorderColor().
     */
    public static Animation createBorderColorAnimation(final boolean useAnimFrom,
                                                       int from, final int to,
                                                       final IView view) {
        if (useAnimFrom) {
            final AnimationSet animationSet =
                    (AnimationSet) view.getAnimation();
            if (animationSet != null) {
                final BorderColorAnimation bitmapDrawables =
                        (BorderColorAnimation)
                                animationSet.findAnimation(0x04, BorderColorAnimation.class);
                if (bitmapDrawables != null) {
                    from = bitmapDrawables.currentColor;
                } else {
                    from = view.getBorderColor();
                }
            } else {
                from = view.getBorderColor();
            }
        }
        return new BorderColorAnimation(from, to, view);
    }

    /**
     * Position variant. Without a running PositionAnimation, the start is read into the shared
     * tmpPoint and copied out at once.
     */
    public static Animation createPositionAnimation(final boolean useAnimFrom,
                                                    float fromX, final float toX,
                                                    float fromY, final float toY,
                                                    final IView view) {
        if (useAnimFrom) {
            final AnimationSet animationSet =
                    (AnimationSet) view.getAnimation();
            if (animationSet != null) {
                final PositionAnimation positionAnimation =
                        (PositionAnimation)
                                animationSet.findAnimation(0x10, PositionAnimation.class);
                if (positionAnimation != null) {
                    fromX = positionAnimation.currentX;
                    fromY = positionAnimation.currentY;
                } else {
                    view.getPosition(tmpPoint);
                    fromX = tmpPoint.x;
                    fromY = tmpPoint.y;
                }
            } else {
                view.getPosition(tmpPoint);
                fromX = tmpPoint.x;
                fromY = tmpPoint.y;
            }
        }
        // Both axes start with current equal to from, so a later useAnimFrom call or applyPosition
        // sees the start point before any frame is drawn.
        final PositionAnimation positionAnimation = new PositionAnimation();
        positionAnimation.fromX = fromX;
        positionAnimation.currentX = fromX;
        positionAnimation.fromY = fromY;
        positionAnimation.currentY = fromY;
        positionAnimation.toX = toX;
        positionAnimation.toY = toY;
        positionAnimation.view = view;
        positionAnimation.setFillBefore(false);
        return positionAnimation;
    }

    /**
     * Bounds variant with four edges. The fallback start comes from view.getBounds into the shared
     * tmpBounds.
     */
    public static Animation createBoundsAnimation(final boolean useAnimFrom, float fromLeft,
                                                  float fromTop, float fromRight, float fromBottom,
                                                  final float toLeft, final float toTop,
                                                  final float toRight, final float toBottom,
                                                  final IView view) {
        if (useAnimFrom) {
            final AnimationSet animationSet =
                    (AnimationSet) view.getAnimation();
            if (animationSet != null) {
                final BoundsAnimation boundsAnimation =
                        (BoundsAnimation)
                                animationSet.findAnimation(0x08, BoundsAnimation.class);
                if (boundsAnimation != null) {
                    fromLeft = boundsAnimation.curLeft;
                    fromTop = boundsAnimation.curTop;
                    fromRight = boundsAnimation.curRight;
                    fromBottom = boundsAnimation.curBottom;
                } else {
                    view.getBounds(tmpBounds);
                    fromLeft = tmpBounds.left;
                    fromTop = tmpBounds.top;
                    fromRight = tmpBounds.right;
                    fromBottom = tmpBounds.bottom;
                }
            } else {
                view.getBounds(tmpBounds);
                fromLeft = tmpBounds.left;
                fromTop = tmpBounds.top;
                fromRight = tmpBounds.right;
                fromBottom = tmpBounds.bottom;
            }
        }
        final BoundsAnimation boundsAnimation = new BoundsAnimation();
        boundsAnimation.fromLeft = fromLeft;
        boundsAnimation.curLeft = fromLeft;
        boundsAnimation.fromTop = fromTop;
        boundsAnimation.curTop = fromTop;
        boundsAnimation.fromRight = fromRight;
        boundsAnimation.curRight = fromRight;
        boundsAnimation.fromBottom = fromBottom;
        boundsAnimation.curBottom = fromBottom;
        boundsAnimation.toLeft = toLeft;
        boundsAnimation.toTop = toTop;
        boundsAnimation.toRight = toRight;
        boundsAnimation.toBottom = toBottom;
        boundsAnimation.view = view;
        boundsAnimation.setFillBefore(false);
        return boundsAnimation;
    }

    /**
     * Starts, replaces or stops an endlessly repeating frame-by-frame animation. The view's
     * animation is reused if it is an instance of this class and restarted if it has ended;
     * otherwise it is replaced by a new, started set. Null frames remove the current frame
     * animation but leave the set in place.
     */
    public static void setFrames(final UIView view, final Bitmap[] frames,
                                 final int[] durations) {
        Animation animation = view.getAnimation();
        if (!(animation instanceof AnimationSet)) {
            animation = new AnimationSet(view);
            view.setAnimation(animation);
            animation.start();
        } else {
            if (animation.hasEnded()) {
                animation.start();
            }
        }
        final AnimationSet animationSet = (AnimationSet) animation;
        if (frames != null) {
            final FrameAnimation frameAnimation = new FrameAnimation();
            frameAnimation.view = view;
            frameAnimation.frames = frames;
            frameAnimation.frameTimes = durations;
            frameAnimation.setFillAfter(false);
            // Start offset 0, infinite restarts and a linear interpolator make the frames loop at
            // the given pace from the moment they are added.
            frameAnimation.setStartOffset(0);
            frameAnimation.setRepeatCount(Animation.INFINITE);
            frameAnimation.setRepeatMode(Animation.RESTART);
            frameAnimation.setInterpolator(linearInterpolator);
            // Turn frame durations into cumulative end times
            int duration = 0;
            // The loop rewrites the caller's durations array in place. Example: {100, 50, 200}
            // becomes {100, 150, 350}, and the total duration is 350 ms. FrameAnimation receives
            // this same array as frameTimes, so it sees the cumulative values.
            for (int i = 0; i < durations.length; i++) {
                int frameDuration = durations[i];
                duration += frameDuration;
                durations[i] = duration;
            }
            frameAnimation.setDuration(duration);
            frameAnimation.start();
            // a second frame animation replaces the first
            animationSet.detachAnimation(animationSet.frameAnimation);
            animationSet.frameAnimation = frameAnimation;
            // Goes through the overridden addAnimation, which merges the frame animation's kind
            // bits, binds the set to the view and starts the animation again.
            animationSet.addAnimation(frameAnimation);
        } else {
            if (animationSet.frameAnimation != null) {
                animationSet.detachAnimation(animationSet.frameAnimation);
                animationSet.frameAnimation = null;
            }
        }
    }

    /**
     * Removes a running fade, restores savedAlpha and returns the fade's nativeHandle; returns 0
     * when there is no set or no fade. savedAlpha is the view's alpha when the fade was added, or
     * the last applyAlpha value since then. Example: alpha 0.8 at add time and applyAlpha(0.3)
     * during the fade leave alpha 0.3 after removal.
     */
    public static long removeAlphaAnimation(final IView view) {
        final AnimationSet animationSet = (AnimationSet) view.getAnimation();
        if (animationSet != null) {
            final FadeAnimation alphaAnimation =
                    (FadeAnimation)
                            animationSet.findAnimation(0x01, FadeAnimation.class);
            if (alphaAnimation != null) {
                animationSet.detachAnimation(alphaAnimation);
                ((View) animationSet.view).setAlpha(animationSet.savedAlpha);
                final long nativeHandle = alphaAnimation.nativeHandle;
                return nativeHandle;
            }
        }
        return 0L;
    }

    /**
     * Same pattern for the background color: restores savedBackgroundColor and returns the
     * animation's handle field, or 0 when none is found.
     */
    public static long removeBackgroundColorAnimation(final IView view) {
        final AnimationSet animationSet = (AnimationSet) view.getAnimation();
        if (animationSet != null) {
            final BackgroundColorAnimation bitmapDrawables =
                    (BackgroundColorAnimation)
                            animationSet.findAnimation(0x02, BackgroundColorAnimation.class);
            if (bitmapDrawables != null) {
                animationSet.detachAnimation(bitmapDrawables);
                animationSet.view.setBackgroundColor(animationSet.savedBackgroundColor);
                return bitmapDrawables.handle;
            }
        }
        return 0L;
    }

    /**
     * Border color variant, restoring savedBorderColor and returning the handle field.
     */
    public static long removeBorderColorAnimation(final IView view) {
        final AnimationSet animationSet = (AnimationSet) view.getAnimation();
        if (animationSet != null) {
            final BorderColorAnimation bitmapDrawables =
                    (BorderColorAnimation)
                            animationSet.findAnimation(0x04, BorderColorAnimation.class);
            if (bitmapDrawables != null) {
                animationSet.detachAnimation(bitmapDrawables);
                animationSet.view.setBorderColor(animationSet.savedBorderColor);
                return bitmapDrawables.handle;
            }
        }
        return 0L;
    }

    /**
     * Position variant. The view moves to positionX and positionY, the last values applyPosition
     * stored, and the animation's nativeHandle is returned.
     */
    public static long removePositionAnimation(final IView view) {
        final AnimationSet animationSet = (AnimationSet) view.getAnimation();
        if (animationSet != null) {
            final PositionAnimation positionAnimation =
                    (PositionAnimation)
                            animationSet.findAnimation(0x10, PositionAnimation.class);
            if (positionAnimation != null) {
                animationSet.detachAnimation(positionAnimation);
                animationSet.view.setPosition(animationSet.positionX, animationSet.positionY);
                final long nativeHandle = positionAnimation.nativeHandle;
                return nativeHandle;
            }
        }
        return 0L;
    }

    /**
     * Bounds variant, restoring the four stored edges and returning the animation's handle field.
     */
    public static long removeBoundsAnimation(final IView view) {
        final AnimationSet animationSet = (AnimationSet) view.getAnimation();
        if (animationSet != null) {
            final BoundsAnimation boundsAnimation =
                    (BoundsAnimation)
                            animationSet.findAnimation(0x08, BoundsAnimation.class);
            if (boundsAnimation != null) {
                animationSet.detachAnimation(boundsAnimation);
                animationSet.view.setBounds(animationSet.boundsLeft, animationSet.boundsTop,
                        animationSet.boundsRight, animationSet.boundsBottom);
                final long nativeHandle = boundsAnimation.handle;
                return nativeHandle;
            }
        }
        return 0L;
    }

    /**
     * Scale variant, restoring savedScaleX and savedScaleY on the platform view and returning
     * nativeHandle.
     */
    public static long removeScaleAnimation(final IView view) {
        final AnimationSet animationSet = (AnimationSet) view.getAnimation();
        if (animationSet != null) {
            final ScaleAnimator scaleAnimator =
                    (ScaleAnimator)
                            animationSet.findAnimation(0x40, ScaleAnimator.class);
            if (scaleAnimator != null) {
                animationSet.detachAnimation(scaleAnimator);
                final View androidView = (View) animationSet.view;
                androidView.setScaleX(animationSet.savedScaleX);
                androidView.setScaleY(animationSet.savedScaleY);
                final long nativeHandle = scaleAnimator.nativeHandle;
                return nativeHandle;
            }
        }
        return 0L;
    }

    /**
     * Rotation variant, restoring savedRotation; the value returned is the animation's
     * setInitialLongEvent field.
     */
    public static long removeRotateAnimation(final IView view) {
        final AnimationSet animationSet = (AnimationSet) view.getAnimation();
        if (animationSet != null) {
            final RotationAnimation rotationAnimation =
                    (RotationAnimation)
                            animationSet.findAnimation(0x20, RotationAnimation.class);
            if (rotationAnimation != null) {
                animationSet.detachAnimation(rotationAnimation);
                ((View) animationSet.view).setRotation(animationSet.savedRotation);
                final long nativeHandle = rotationAnimation.setInitialLongEvent;
                return nativeHandle;
            }
        }
        return 0L;
    }

    /**
     * Configures timing, repetition and easing on an animation, then adds it to the view's set,
     * creating a set when the view has none of this class. The animation must implement
     * AnimationController. A negative repeatCount means repeat forever, and reverse picks REVERSE
     * over RESTART on each repeat. Interpolator codes: 0 linear, 1 accelerate, 2 decelerate, 3
     * accelerate-decelerate, anything else the shared custom interpolator. Example: repeatCount
     * -3, reverse true and interpolator 5 give INFINITE, REVERSE and customInterpolator.
     */
    public static void addAnimation(final IView view, final Animation animation, final long duration,
                                    final long startOffset, int repeatCount, final boolean reverse,
                                    final int interpolator, final long seekTo) {
        final View androidView = (View) view;
        final Animation oldAnimation = androidView.getAnimation();
        final boolean usePreviousAnimationSet = oldAnimation instanceof AnimationSet;
        ((AnimationController) animation).seekTo(seekTo);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        if (repeatCount < 0) {
            repeatCount = Animation.INFINITE;
        }
        animation.setRepeatCount(repeatCount);
        animation.setRepeatMode(reverse ? Animation.REVERSE : Animation.RESTART);
        switch (interpolator) {
            case 0:
                animation.setInterpolator(linearInterpolator);
                break;
            case 1:
                animation.setInterpolator(accelerateInterpolator);
                break;
            case 2:
                animation.setInterpolator(decelerateInterpolator);
                break;
            case 3:
                animation.setInterpolator(accelerateDecelerateInterpolator);
                break;
            default:
                animation.setInterpolator(customInterpolator);
                break;
        }
        final AnimationSet animationSet;
        if (usePreviousAnimationSet) {
            animationSet = (AnimationSet) oldAnimation;
        } else {
            // A fresh set is not yet bound to the view; the instance addAnimation below binds it
            // with setAnimation.
            animationSet = new AnimationSet(view);
        }
        // The set becomes the listener so onAnimationEnd can detach the finished animation. It is
        // registered before adding, so the start inside addAnimation already reports to this set.
        animation.setAnimationListener(animationSet);
        animationSet.addAnimation(animation);
    }

    /**
     * super(false) keeps each child's own interpolator instead of sharing the set's, which the
     * per-animation interpolator choice in the static addAnimation relies on.
     */
    public AnimationSet(final IView view) {
        super(false);
        this.view = view;
    }

    /**
     * Adds one AnimationController animation, whose getCount() supplies its kind bits. Null is
     * ignored. When those bits are already set, an earlier animation of exactly the same class is
     * detached first, so it is replaced rather than doubled. For alpha, rotation or scale, the
     * view's own value is saved and reset to 1, 0 or 1 by 1. Then the bits are merged, the cached
     * matrix, bounds and fill-after answers are marked for recheck, the set is bound to the view
     * and the animation is started.
     */
    @Override
    public final void addAnimation(final Animation a) {
        if (a == null) {
            return;
        }
        final AnimationController animationController = (AnimationController) a;
        final int animationFlags = animationController.getCount();
        final Class clazz = a.getClass();
        if ((this.animationFlags & animationFlags) != 0) {
            // Look up for instance of this class
            final List<Animation> animations = getAnimations();
            for (final Animation animation : animations) {
                if (clazz.equals(animation.getClass())) {
                    // Remove already added animation of the same class
                    detachAnimation(animation);
                    ((AnimationController) animation).attach(this, false);
                    break;
                }
            }
        }
        final View androidView = (View) view;
        // The branches are exclusive, so only the first matching kind, in the order alpha,
        // rotation, scale, is saved and reset.
        if ((animationFlags & 0x01) != 0) {
            // Remember the view's own alpha and reset it while the animation runs.
            final float alpha = androidView.getAlpha();
            savedAlpha = alpha;
            if (alpha != 1.0f) {
                androidView.setAlpha(1.0f);
            }
        } else if ((animationFlags & 0x20) != 0) {
            // Remember the view's own rotation and reset it while the animation runs.
            final float rotation = androidView.getRotation();
            savedRotation = rotation;
            if (rotation != 0f) {
                androidView.setRotation(0f);
            }
        } else if ((animationFlags & 0x40) != 0) {
            // Remember the view's own scale and reset it while the animation runs.
            final float scaleX = androidView.getScaleX();
            final float scaleY = androidView.getScaleY();
            savedScaleX = scaleX;
            savedScaleY = scaleY;
            if (scaleX != 1.0f || scaleY != 1.0f) {
                androidView.setScaleX(1.0f);
                androidView.setScaleY(1.0f);
            }
        }
        // The bits are merged before super.addAnimation, so findAnimation finds the new animation
        // by its bit as soon as it is in the list.
        this.animationFlags |= animationFlags;
        super.addAnimation(a);
        // Mark cached matrix, bounds and fill-after states for recheck.
        if ((this.animationFlags & 0x400) == 0
                && a.willChangeTransformationMatrix()) {
            // A recheck is needed only when the cached answer is false and this animation changes
            // the matrix; a cached true stays valid after an addition.
            this.animationFlags |= 0x80;
        }
        if ((this.animationFlags & 0x1000) == 0
                && a.willChangeBounds()) {
            // Same rule for bounds: only a cached false can be changed by an addition.
            this.animationFlags |= 0x200;
        }
        if ((this.animationFlags & 0x800) == 0
                && animationController.isRunning()) {
            // Marks the fill-after state for recheck when this animation is already running and
            // bit 0x800 is clear.
            this.animationFlags |= 0x100;
        }
        // Binds the set to the view on first use; this is how a set created by the static
        // addAnimation becomes the view's animation.
        if (androidView.getAnimation() != this) {
            androidView.setAnimation(this);
        }
        a.start();
    }

    /**
     * Cancels by detaching every child, last first, with attach(this, false) for each, and clears
     * the view's animation only when none remain. If the low eight flag bits are all clear,
     * children are left in the list and the view's animation is cleared directly.
     */
    @Override
    public final void cancel() {
        if ((animationFlags & 0xff) != 0) {
            final List<Animation> animations = getAnimations();
            // Iterating backward keeps indices valid while detachAnimation removes entries from
            // the same list.
            for (int i = animations.size() - 1; i >= 0; i--) {
                final Animation animation = animations.get(i);
                if (animation != null) {
                    detachAnimation(animation);
                    ((AnimationController) animation).attach(this, false);
                }
            }
            // A non-empty list here means some entries, such as skipped null ones, were not
            // removed, and then the set stays on the view.
            if (animations.size() != 0) {
                return;
            }
        }
        final View androidView = (View) view;
        androidView.clearAnimation();

    }

    /**
     * Removes one animation from the set. Its listener is cleared first so it no longer reports
     * events here, then it leaves the child list and its kind bits are cleared from
     * animationFlags. If a cached true answer for matrix, bounds or fill-after may have depended
     * on it, the matching recheck bit is set so the next query rescans. Null is ignored.
     */
    public final void detachAnimation(final Animation alphaAnimation) {
        if (alphaAnimation == null) {
            return;
        }
        alphaAnimation.setAnimationListener(null);
        final List<Animation> animations = getAnimations();
        animations.remove(alphaAnimation);
        final AnimationController animationController = (AnimationController) alphaAnimation;
        // Example: flags 0x411 (alpha, position, matrix cached true). Removing an animation whose
        // getCount() is 0x01 gives 0x410; if that animation reports a matrix change, 0x80 is
        // added, giving 0x490.
        this.animationFlags &= ~animationController.getCount();
        if ((animationFlags & 0x400) != 0
                && alphaAnimation.willChangeTransformationMatrix()) {
            // Update 'willChangeTransformationMatrix' flag
            animationFlags |= 0x80;
        }
        if ((animationFlags & 0x1000) != 0
                && alphaAnimation.willChangeBounds()) {
            // Update 'willChangeBounds' flag
            animationFlags |= 0x200;
        }
        if ((animationFlags & 0x800) != 0
                && animationController.isRunning()) {
            // Update 'isFillAfter' flag
            animationFlags |= 0x100;
        }
    }

    /**
     * True when none of the low eight flag bits is set, which covers the seven kind bits and 0x80.
     */
    public final boolean isIdle() {
        return (animationFlags & 0xff) == 0;
    }

    /**
     * Reports fill-after while any low eight flag bit is set, so the set's transformation stays
     * applied; once every kind is detached and 0x80 is clear it reports false.
     */
    @Override
    public final boolean getFillAfter() {
        return (animationFlags & 0xff) != 0;
    }

    /**
     * Returns the first child whose class equals animationClass exactly; subclasses do not match.
     * The flag bit is checked first, so a set without that kind bit returns null without scanning.
     */
    public final Animation findAnimation(final int animationFlag, final Class animationClass) {
        if ((this.animationFlags & animationFlag) != 0) {
            // Look up for instance of this class
            final List<Animation> animations = getAnimations();
            for (final Animation previousAnimation : animations) {
                if (animationClass.equals(previousAnimation.getClass())) {
                    return previousAnimation;
                }
            }
        }
        return null;
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
    }

    /**
     * A finished animation leaves the set through detachAnimation and is then passed to
     * attach(this, true); cancel and same-class replacement pass false instead.
     */
    @Override
    public final void onAnimationEnd(final Animation animation) {
        detachAnimation(animation);
        ((AnimationController) animation).attach(this, true);
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }

    /**
     * Lazily recomputed. Bit 0x200 requests a rescan, which clears both bits and sets 0x1000 if
     * any child changes bounds; otherwise the cached 0x1000 is returned. Example: flags 0x208 with
     * one bounds-changing child become 0x1008 and return true, and a second call skips the scan.
     */
    @Override
    public final boolean willChangeBounds() {
        // Recompute only after an animation was added or removed.
        if ((animationFlags & 0x200) != 0) {
            animationFlags &= ~(0x200 | 0x1000);
            final List<Animation> animations = getAnimations();
            final int size = animations.size();
            for (int i = 0; i < size; i++) {
                if (animations.get(i).willChangeBounds()) {
                    animationFlags |= 0x1000;
                    break;
                }
            }
        }
        return (animationFlags & 0x1000) != 0;
    }

    /**
     * Matrix counterpart: 0x80 requests a rescan and 0x400 caches the answer. Example: after the
     * last matrix-changing child is detached, flags hold 0x480; the rescan finds none, clears both
     * bits and returns false.
     */
    @Override
    public final boolean willChangeTransformationMatrix() {
        // Recompute only after an animation was added or removed.
        if ((animationFlags & 0x80) != 0) {
            animationFlags &= ~(0x80 | 0x400);
            final List<Animation> animations = getAnimations();
            final int size = animations.size();
            for (int i = 0; i < size; i++) {
                Animation animation = animations.get(i);
                if (animation.willChangeTransformationMatrix()) {
                    animationFlags |= 0x400;
                    break;
                }
            }
        }
        return (animationFlags & 0x400) != 0;
    }
}
