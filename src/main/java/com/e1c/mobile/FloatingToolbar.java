/*
 * Builds the floating selection toolbar's popup and keeps its geometry. The constructor creates
 * every view once. Once mainSize, and overflowSize when there is an overflow, are set,
 * finishLayout sizes the popup, computeBounds places it by the content, and layoutPopup or
 * updateLayout puts the panels in place. finishLayout must come before computeBounds, because
 * computeBounds reads the popup's size. The flags dismissed, hidden, expanded and overflowAtTop
 * are shared with the helper listeners and decide which panel shows and where the box sits.
 * touchableRegion is refreshed after each layout, so only the box takes touches, not the margin or
 * the popup's empty part.
 */
package com.e1c.mobile;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * The popup of the floating text-selection toolbar: a row of item buttons (the primary panel)
 * and, when they don't all fit, an overflow button that opens a list of the rest (the secondary
 * panel). ActionMenuPopup fills it; the helper classes animate it.
 */
public final class FloatingToolbar {
    public final App app;
    /** The view the popup is shown over. */
    public final View contentView;
    public final PopupWindow popupWindow;
    /** The box that holds the panels and the overflow button, and is animated. */
    public final FrameLayout contentContainer;
    public final InterceptLinearLayout primaryPanel;
    public final SyncedListView secondaryPanel;
    /** The overflow button. */
    public final ImageButton handleView;
    /** The overflow button's size. */
    public final ViewSize handleSize;
    /** The primary panel's size, once laid out. */
    public ViewSize mainSize;
    /** The secondary panel's size, when there is an overflow. */
    public ViewSize overflowSize;
    /** True while the overflow list is open. */
    public boolean expanded;
    /** True when the overflow opens upwards. */
    public boolean overflowAtTop;
    /** Dismissed: gone until shown again. */
    public boolean dismissed = true;
    /** Hidden for a moment (the content moves or is out of sight). */
    public boolean hidden;
    public final AnimatorSet hideAnimation;
    public final AnimatorSet dismissAnimation;
    public final Animator fadeIn;
    /** The part of the popup that takes touches; the rest goes to the activity. */
    public final Region touchableRegion = new Region();
    public final Rect visibleFrame = new Rect();
    /** Where the popup goes in its window. */
    public final Point position = new Point();
    public android.view.MenuItem.OnMenuItemClickListener itemClickListener;
    public final View.OnClickListener itemClickHandler = new ButtonClickListener(3, this);
    /** Measures the overflow rows. */
    public final CertChainValidator itemViews;
    public final AnimationSet expandAnimation = new AnimationSet(true);
    public final AnimationSet collapseAnimation = new AnimationSet(true);
    public final Interpolator resizeInterpolator = new ExponentialInterpolator();
    public final Interpolator slideInterpolator = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
    public final Interpolator fadeInInterpolator = new PathInterpolator(0.4f, 0f, 1f, 1f);
    public final Interpolator fadeOutInterpolator = new PathInterpolator(0f, 0f, 0.2f, 1f);
    public final Drawable expandIcon;
    public final Drawable collapseIcon;
    /** The margin around the toolbar inside the popup, for its shadow. */
    public final int margin;
    /** The height of one overflow row. */
    public final int lineHeight;

    /**
     * The container's children are added as primary panel, list, overflow button, so the button
     * draws above the list it sits on while open. The panel is one row, lineHeight, high, and the
     * button is a lineHeight square.
     */
    public FloatingToolbar(App app, View contentView) {
        this.app = app;
        this.contentView = contentView;
        margin = app.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_margin);
        lineHeight = app.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_height);
        itemViews = new CertChainValidator(app);

        contentContainer = new FrameLayout(app);
        contentContainer.setBackgroundColor(0xFFFFFFFF);
        contentContainer.setElevation(margin / 2f);

        primaryPanel = new InterceptLinearLayout(this, app);
        primaryPanel.setOrientation(LinearLayout.HORIZONTAL);
        contentContainer.addView(primaryPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, lineHeight));

        secondaryPanel = new SyncedListView(this);
        secondaryPanel.setDivider(null);
        secondaryPanel.setDividerHeight(0);
        secondaryPanel.setAdapter(new MenuItemAdapter(this, app));
        secondaryPanel.setOnItemClickListener(new MenuItemClickForwarder(this, secondaryPanel));
        contentContainer.addView(secondaryPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        expandIcon = app.getDrawable(R.drawable.floating_toolbar_expand);
        collapseIcon = app.getDrawable(R.drawable.floating_toolbar_collapse);
        handleView = new ImageButton(app);
        handleView.setImageDrawable(expandIcon);
        handleView.setBackground(null);
        handleView.setContentDescription(app.getString(R.string.floating_toolbar_more));
        handleView.setOnClickListener(new ToggleAnimationClickListener(this, handleView));
        handleSize = new ViewSize(lineHeight, lineHeight, 5);
        contentContainer.addView(handleView, new FrameLayout.LayoutParams(lineHeight, lineHeight));

        AnimationStateListener panelAnimationListener = new AnimationStateListener(this);
        expandAnimation.setAnimationListener(panelAnimationListener);
        collapseAnimation.setAnimationListener(panelAnimationListener);

        // Both animators fade the box out. The hide one has zero duration, so a temporary hide is
        // instant, while a dismiss takes 150 ms, as long as fadeIn.
        dismissAnimation = ActionMenuPopup.fadeOutAnimator(contentContainer, 150, new AnimatorEndListener(0, this));
        hideAnimation = ActionMenuPopup.fadeOutAnimator(contentContainer, 0, new AnimatorEndListener(1, this));
        fadeIn = ObjectAnimator.ofFloat(contentContainer, View.ALPHA, 0, 1).setDuration(150);

        // The box sits in a plain holder, so setX and setY can place it inside the popup with the
        // margin left around it.
        FrameLayout holder = new FrameLayout(app);
        holder.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        popupWindow = new PopupWindow(holder);
        // With clipping off, the popup may extend past the screen edges. Window animations are off
        // (style 0) because the box animates itself, and the background is transparent.
        popupWindow.setClippingEnabled(false);
        popupWindow.setAnimationStyle(0);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Touches are filtered through touchableRegion, which updatePosition and dismiss keep
        // current.
        popupWindow.setTouchInterceptor(new RegionTouchListener(touchableRegion));
    }

    /** Shown: neither dismissed nor hidden. */
    public boolean isShowing() {
        return !dismissed && !hidden;
    }

    /**
     * Starts the dismiss animation unless the toolbar is dismissed already, so a repeated call
     * does not restart it.
     */
    public void dismiss() {
        if (!dismissed) {
            // hidden is cleared so that only dismissed now decides isShowing. The hide fade is
            // cancelled so it cannot end after the dismiss has begun. The emptied region lets
            // touches through while the fade runs.
            hidden = false;
            dismissed = true;
            hideAnimation.cancel();
            dismissAnimation.start();
            touchableRegion.setEmpty();
        }
    }

    /** True while the overflow opens or closes. */
    public boolean isAnimating() {
        // An animation counts only between its start and its end, so one that never started counts
        // as idle.
        return (expandAnimation.hasStarted() && !expandAnimation.hasEnded())
                || (collapseAnimation.hasStarted() && !collapseAnimation.hasEnded());
    }

    public boolean isRtl() {
        // RTL applies only when the manifest declares RTL support and the configuration is RTL as
        // well.
        return app.getApplicationInfo().hasRtlSupport()
                && app.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public long getAnimationDuration() {
        // Follows the system animator duration scale: 250 ms becomes 125 at scale 0.5 and 0 when
        // animations are off, and the cast truncates.
        float scale = Settings.Global.getFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        return (long) (250 * scale);
    }

    /** Stops the overflow animations. */
    public void reset() {
        // Clears view animations on the box and cancels the panels' property animators and both
        // AnimationSets, so the next layout starts from a still state.
        contentContainer.clearAnimation();
        primaryPanel.animate().cancel();
        secondaryPanel.animate().cancel();
        expandAnimation.cancel();
        collapseAnimation.cancel();
    }

    /** The overflow list's height for at most this many rows, with its button. */
    public int overflowHeight(int maxRows) {
        int count = secondaryPanel.getAdapter().getCount();
        // This works out to min(maxRows, count).
        int rows = Math.min(maxRows, Math.min(Math.max(2, count), count));
        // When rows are cut off, half a row is added so the next one shows partly. With 5 items,
        // maxRows 3 and lineHeight 48, the result is 144 + 24 + the button height, since the list
        // starts below the button.
        int partRow = rows < count ? lineHeight / 2 : 0;
        return rows * lineHeight + handleSize.height + partRow;
    }

    /** The popup is as large as the larger panel, with the margin around it. */
    public void finishLayout() {
        // mainSize must be set; overflowSize may be null. With main 300×48, overflow 200×192 and
        // margin 16, the popup is 332×224.
        int width = mainSize.width;
        int height = mainSize.height;
        if (overflowSize != null) {
            width = Math.max(width, overflowSize.width);
            height = Math.max(height, overflowSize.height);
        }
        popupWindow.setWidth(width + margin * 2);
        popupWindow.setHeight(height + margin * 2);
        // The popup size is set first because updateLayout reads it, and updatePosition reads the
        // layout params that updateLayout sets.
        updateLayout();
        updatePosition();
    }

    /**
     * Places the toolbar over the middle of the content, above it when there is room, else below
     * it, and decides whether the overflow opens upwards.
     */
    public void computeBounds(Rect content) {
        int width = popupWindow.getWidth();
        int collapsedHeight = mainSize.height + margin * 2;
        int fullHeight = popupWindow.getHeight();
        // Centres the popup on the content, clamped into visibleFrame. With a frame from 0 to
        // 1080, width 400 and content centred at 100, x = max(0, min(680, -100)) = 0.
        int x = Math.max(visibleFrame.left, Math.min(visibleFrame.right - width, content.centerX() - width / 2));
        int spaceAbove = content.top - visibleFrame.top;
        int spaceBelow = visibleFrame.bottom - content.bottom;
        int y;
        // Above wins whenever the collapsed bar fits. Below, only the collapsed height is checked,
        // so the overflow there always opens downwards.
        if (spaceAbove >= collapsedHeight) {
            // the toolbar sits above the content; its overflow opens upwards when there is room
            overflowAtTop = overflowSize != null && spaceAbove >= fullHeight;
            // When opening upwards, the popup starts a full height above the content. updateLayout
            // pins the box to the popup's inner bottom, so the collapsed bar still lies just above
            // the content.
            y = overflowAtTop ? content.top - fullHeight : content.top - collapsedHeight;
        } else if (spaceBelow >= collapsedHeight) {
            overflowAtTop = false;
            y = content.bottom;
        } else {
            // With room on neither side, the bar is centred on the content vertically but kept
            // below visibleFrame.top.
            overflowAtTop = false;
            y = Math.max(visibleFrame.top, content.centerY() - collapsedHeight / 2);
        }
        // Subtracting the root view's screen offset turns x and y into coordinates within that
        // view's window.
        int[] window = new int[2];
        contentView.getRootView().getLocationOnScreen(window);
        position.set(x - window[0], y - window[1]);
    }

    /**
     * Puts the panels, back in the box that a rebuild or the end of a dismiss empties, at rest and
     * shows the popup's content; in RTL it fades in once laid out.
     */
    public void layoutPopup() {
        if (primaryPanel.getParent() == null) {
            contentContainer.addView(primaryPanel);
            // the list measures itself by the overflow's size, so it is there only with an overflow
            if (overflowSize != null)
                contentContainer.addView(secondaryPanel);
            contentContainer.addView(handleView);
        }
        updateLayout();
        updatePosition();
        if (isRtl()) {
            // The box starts transparent so it is not seen before the posted task runs after
            // layout.
            contentContainer.setAlpha(0);
            contentContainer.post(new TaskRunnable(6, this));
        }
    }

    /** The panels, the overflow button and the box at their resting places. */
    public void updateLayout() {
        // The popup's inner height, without the margins.
        int popupHeight = popupWindow.getHeight() - margin * 2;
        if (overflowSize == null) {
            // Without an overflow, only the primary panel shows, at the box's origin.
            handleView.setVisibility(View.GONE);
            secondaryPanel.setVisibility(View.INVISIBLE);
            primaryPanel.setVisibility(View.VISIBLE);
            primaryPanel.setAlpha(1);
            setViewSize(contentContainer, mainSize.width, mainSize.height);
            primaryPanel.setX(0);
            primaryPanel.setY(0);
            // The box is right-aligned inside the margin in LTR and at the margin in RTL. A popup
            // 500 wide with margin 20 and a box 300 wide gives x = 180.
            contentContainer.setX(isRtl() ? margin : popupWindow.getWidth() - margin - mainSize.width);
            contentContainer.setY(margin);
            return;
        }
        handleView.setVisibility(View.VISIBLE);
        handleView.setEnabled(true);
        // The box takes the size of whichever panel is showing.
        ViewSize size = expanded ? overflowSize : mainSize;
        setViewSize(contentContainer, size.width, size.height);
        contentContainer.setX(isRtl() ? margin : popupWindow.getWidth() - margin - size.width);
        // When opening upwards, the box's bottom stays on the popup's inner bottom, so expanding
        // grows it upwards.
        contentContainer.setY(overflowAtTop ? margin + popupHeight - size.height : margin);
        primaryPanel.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
        primaryPanel.setAlpha(expanded ? 0 : 1);
        secondaryPanel.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
        secondaryPanel.setAlpha(expanded ? 1 : 0);
        // In LTR the primary panel hugs the box's right edge. A box 300 wide with a panel 240 wide
        // puts it at 60; at rest the box equals mainSize, so it sits at 0.
        primaryPanel.setX(isRtl() ? 0 : size.width - mainSize.width);
        secondaryPanel.setX(0);
        // at rest the overflow button ends the row (starts it in RTL); while open it starts the list
        handleView.setX(isRtl() ? (expanded ? size.width - handleSize.width : 0) : (expanded ? 0 : size.width - handleSize.width));
        if (overflowAtTop) {
            positionPanelsY();
        } else {
            // When opening downwards, the bar and button sit at the top and the list starts right
            // below the button.
            primaryPanel.setY(0);
            handleView.setY(0);
            secondaryPanel.setY(handleSize.height);
        }
    }

    /** While the box grows or shrinks upwards, its contents stay at its bottom. */
    public void positionPanelsY() {
        int height = contentContainer.getLayoutParams().height;
        // Reads the box's current layout height, not a panel size. A height of 200 with a 48-high
        // bar puts the bar at 152.
        primaryPanel.setY(height - mainSize.height);
        handleView.setY(height - handleSize.height);
        // The list is placed only with an overflow, because otherwise overflowSize is null.
        if (overflowSize != null)
            secondaryPanel.setY(height - overflowSize.height);
    }

    /** Only the toolbar's box takes touches. */
    public void updatePosition() {
        ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
        // The box's position is rounded to whole pixels, and its size comes from the layout params
        // that setViewSize set in updateLayout.
        int x = Math.round(contentContainer.getX());
        int y = Math.round(contentContainer.getY());
        touchableRegion.set(x, y, x + params.width, y + params.height);
    }

    /** Gives a view a fixed size. */
    public static void setViewSize(View view, int width, int height) {
        // The minimum size is set along with the layout params, so measuring also asks for at
        // least this size. A view with no params yet gets top-start FrameLayout params.
        view.setMinimumWidth(width);
        view.setMinimumHeight(height);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
            params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
