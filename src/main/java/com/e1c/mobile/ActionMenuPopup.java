/*
 * Turns a menu into a floating toolbar popup. update() flattens the visible, enabled items, with
 * submenus inlined, and compares their titles or icons with the last set shown. When they differ
 * or dirty is set, it rebuilds the toolbar: it measures buttons one by one until the row is full
 * and sends the rest to the overflow list. It then either shows the hidden popup or moves a
 * showing one when currentBounds no longer equals lastBounds. Callers set menu, itemClickListener
 * and currentBounds before calling update(), which clears dirty and records the bounds each time.
 */
package com.e1c.mobile;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Shows the visible, enabled items of a menu in a floating toolbar popup.
 * Items that do not fit into the toolbar row are moved to an overflow list.
 */
public final class ActionMenuPopup {

    /**
     * Listener in effect until a caller assigns itemClickListener; whichever listener is current
     * is copied into the toolbar on every rebuild.
     */
    public static final NoOpMenuItemClickListener DEFAULT_ITEM_LISTENER = new NoOpMenuItemClickListener();

    /**
     * Set by the caller before update(); compared with lastBounds to decide whether an already
     * visible popup must be repositioned.
     */
    public final Rect currentBounds = new Rect();
    /**
     * Copy of currentBounds taken at the end of the previous update(), so an unchanged rectangle
     * causes no popup.update call.
     */
    public final Rect lastBounds = new Rect();

    public final FloatingToolbar toolbar;
    public final Window window;

    public final LayoutChangeListener observer = new LayoutChangeListener(this);

    /**
     * Icons or titles of the items last laid out, in menu order; any difference by element-wise
     * equals, including a reorder, forces a rebuild.
     */
    public ArrayList lastTitles = new ArrayList();

    public MenuBuilder menu;

    /**
     * Starts true so the first update() always builds the toolbar, even for an empty menu whose
     * title list equals the initial empty lastTitles.
     */
    public boolean dirty = true;

    public MenuItem.OnMenuItemClickListener itemClickListener = DEFAULT_ITEM_LISTENER;

    public ActionMenuPopup(App app, Window window, View anchorView) {
        this.window = window;
        this.toolbar = new FloatingToolbar(app, anchorView);
    }

    /**
     * Returns {@code true} if {@code item} should be rendered as an icon-only button
     * (i.e. it has no text title but does have a drawable icon).
     */
    public static boolean isIconOnly(MenuItem item) {
        // Example: an empty title with an icon gives an icon button; a title plus an icon, or no
        // title and no icon, gives a text button.
        return TextUtils.isEmpty(item.getTitle()) && item.getIcon() != null;
    }

    public static AnimatorSet fadeOutAnimator(final ViewGroup container, int startDelay, AnimatorListenerAdapter listenerAdapter) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Fades the container's alpha from 1 to 0 over 100 ms, after startDelay milliseconds; the
        // adapter receives the set's start, end and cancel callbacks.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(container, View.ALPHA, 1, 0);
        fadeOut.setDuration(100); // 0x64
        animatorSet.playTogether(fadeOut);
        animatorSet.setStartDelay(startDelay);
        animatorSet.addListener(listenerAdapter);
        return animatorSet;
    }

    /**
     * Depth-first walk: each submenu's items take the place of their parent item, in order. A
     * hidden or disabled parent drops its whole submenu. A null menu gives an empty list because
     * the loop condition checks it first.
     */
    public static ArrayList flattenVisibleItems(final Menu menu) {
        ArrayList result = new ArrayList();
        for (int index = 0; menu != null && index < menu.size(); ++index) {
            final MenuItem item = menu.getItem(index);
            if (!item.isVisible() || !item.isEnabled()) { continue; }
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                result.addAll(flattenVisibleItems(subMenu));
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * One key per item, in the same order: the icon for an icon-only item, otherwise the title.
     * This makes list equality track both content and order.
     */
    public static ArrayList titlesOf(ArrayList items) {
        ArrayList result = new ArrayList();
        for (MenuItem item : (ArrayList<MenuItem>) items) {
            if (isIconOnly((MenuItem) item)) {
                result.add(((MenuItem) item).getIcon());
            } else {
                result.add(((MenuItem) item).getTitle());
            }
        }
        return result;
    }

    /** Rebuilds the toolbar contents (dirty pass), then shows / updates the popup. */
    public final void update() {
        final ArrayList list = flattenVisibleItems(this.menu);
        // A rebuild runs when the shown content changed or a caller forced it with dirty.
        boolean needsRebuild = !lastTitles.equals(titlesOf(list)) || dirty;
        final FloatingToolbar toolbar = this.toolbar;

        if (needsRebuild) {
            // The old popup is dismissed and the cached sizes are cleared before the panels are
            // emptied. Sizes and the collapsed state are rebuilt below.
            toolbar.dismiss();
            toolbar.itemClickListener = this.itemClickListener;
            toolbar.reset();
            // overflowSize stays null after the rebuild when every item fits in the row, because
            // only the overflow branch assigns it.
            toolbar.overflowSize = null;
            toolbar.mainSize = null;
            toolbar.expanded = false;

            final InterceptLinearLayout container = toolbar.primaryPanel;
            container.removeAllViews();

            // Reset overflow adapter
            final SyncedListView overflow = toolbar.secondaryPanel;
            ListAdapter listAdapter = overflow.getAdapter();
            // The adapter is cleared and set again so the list drops its old rows. An adapter that
            // is not an ArrayAdapter is reset unchanged, but the overflow branch below casts it to
            // ArrayAdapter.
            if (listAdapter instanceof ArrayAdapter) { ((ArrayAdapter)listAdapter).clear(); }
            overflow.setAdapter(listAdapter);

            // Reset popup sub-view
            toolbar.contentContainer.removeAllViews();

            final View contentView = toolbar.contentView;
            Rect frame = toolbar.visibleFrame;
            contentView.getWindowVisibleDisplayFrame(frame);
            // availableWidth = visible frame width minus a margin on each side
            int availableWidth = frame.width() - contentView.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_margin) * 2;
            // Widest the toolbar row may be
            int maxWidth = Math.min(contentView.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_preferred_width), availableWidth);
            // Copy items into a deque for destructive consumption
            LinkedList<MenuItem> pending = new LinkedList(list);

            // Pre-measure each item
            container.removeAllViews();
            container.setPadding(0, 0, 0, 0);
            // Width still free in the toolbar row
            int remainingWidth = maxWidth;
            final ViewSize handleSize = toolbar.handleSize;
            boolean itemsPlaced = true;
            // Each pass builds a button for the head of the queue and measures it. It then either
            // places the button and pops the item, or breaks and leaves that item and all later
            // ones for the overflow list.
            while (!pending.isEmpty()) {
                final MenuItem next = pending.peek();
                int btnMaxWidth = maxWidth;
                // With more than one item, a button may not use the overflow handle's width.
                // Example: maxWidth 400 and handle 48 give buttons at most 352 px.
                if (list.size() > 1) {
                    btnMaxWidth = maxWidth - handleSize.width;
                }
                View button;
                if (isIconOnly(next)) {
                    button = LayoutInflater.from(toolbar.app).inflate(R.layout.floating_toolbar_icon_button, null);
                    final ImageButton imgBtn = button.findViewById(R.id.icon);
                    imgBtn.setImageDrawable(next.getIcon());
                } else {
                    // Plain text button
                    Button txtBtn = (Button)LayoutInflater.from(toolbar.app).inflate(R.layout.floating_toolbar_text_button, null);
                    button = txtBtn;
                    txtBtn.setText(next.getTitle());
                    button.setContentDescription(next.getTitle());
                    txtBtn.setEllipsize(TextUtils.TruncateAt.END);
                    txtBtn.setMaxWidth(btnMaxWidth);
                }
                // True only for the first button built, which gets half again its left padding;
                // example: 16 px becomes 24 px.
                if (itemsPlaced) {
                    // first item - extra left padding
                    button.setPadding((int)(button.getPaddingLeft() * 1.5), button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
                    itemsPlaced = false;
                }
                // A size of one means the final item of the whole list. A single-item menu gets
                // both the wider left and the wider right padding.
                if (pending.size() == 1) {
                    // last item - extra right padding
                    button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), (int)(button.getPaddingRight() * 1.5), button.getPaddingBottom());
                }
                // The padding changes above are made before measuring, so they count toward the
                // width.
                button.measure(0, 0); // UNSPECIFIED
                // Example: a text button measuring 500 px is clamped to 352 px, and ellipsize
                // shortens its text at the end.
                int itemWidth = Math.min(button.getMeasuredWidth(), btnMaxWidth);
                // Check if fits inside the main container
                final boolean fitsMain = itemWidth <= remainingWidth - handleSize.width;
                final boolean isLastItem = pending.size() == 1 && itemWidth <= remainingWidth;
                if (!fitsMain && !isLastItem) {
                    // Didn't fit -- push remaining to overflow
                    container.setPadding(0, 0, handleSize.width, 0);
                    break;
                }
                // Attach click handler and add to container
                View clickTarget;
                // For an icon button the click goes to the inner ImageButton. The tag carries the
                // MenuItem so the shared itemClickHandler can tell which item was tapped.
                if (isIconOnly(next)) {
                    clickTarget = button.findViewById(R.id.icon);
                } else {
                    clickTarget = button;
                }
                clickTarget.setTag(next);
                clickTarget.setOnClickListener(toolbar.itemClickHandler);
                container.addView(button);
                final ViewGroup.LayoutParams params = button.getLayoutParams();
                // The clamped width is fixed on the layout params, so the row measurement below
                // uses the same widths that remainingWidth tracked.
                params.width = itemWidth;
                button.setLayoutParams(params);
                remainingWidth -= itemWidth;
                pending.pop();
            }

            // The row is measured on its own here, so it must not be attached to a parent; if it
            // is, the rebuild stops with an exception.
            if (container.getParent() != null) { throw new IllegalStateException(); }
            container.measure(0, 0);
            toolbar.mainSize = new ViewSize(container.getMeasuredWidth(), container.getMeasuredHeight(), 5);

            // If there are leftover items, populate the overflow list
            if (!pending.isEmpty()) {
                // The leftover items begin with the item that failed to fit and keep menu order.
                int overflowCount = pending.size();
                ArrayAdapter adapter = (ArrayAdapter)overflow.getAdapter();
                adapter.clear();
                // Scan items beyond the visible block
                for (int index = 0; index < overflowCount; ++index) {
                    adapter.add((MenuItem)pending.get(index));
                }
                overflow.setAdapter(adapter);
                // Position the overflow list
                if (toolbar.overflowAtTop) {
                    // overflowAtTop decides whether the list sits at the top or just below the
                    // handle's height.
                    overflow.setY(0);
                } else {
                    overflow.setY(handleSize.height);
                }

                // Measure overflow pane width
                int maxOverflowWidth = 0;
                // The overflow pane is as wide as its widest item. The same reusable views serve
                // every item, so each measure overwrites the previous drawable or text.
                int itemCount = overflow.getAdapter().getCount();
                for (int index = 0; index < itemCount; ++index) {
                    final MenuItem item = (MenuItem)overflow.getAdapter().getItem(index);
                    // Obtain the reusable item views from the CertChainValidator
                    final CertChainValidator itemViews = toolbar.itemViews;
                    View itemView;
                    // Icon-only items are measured with the image item view
                    if (isIconOnly(item)) {
                        itemView = (View)itemViews.validator;
                        ((ImageView)itemView.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
                    } else {
                        itemView = (TextView)itemViews.anchors;
                        // Else use regular TextView
                        ((TextView)itemView).setText(item.getTitle());
                    }
                    itemView.measure(0, 0);
                    maxOverflowWidth = Math.max(itemView.getMeasuredWidth(), maxOverflowWidth);
                }
                // The pane is never narrower than the handle; example: items 120 px wide with a 48
                // px handle give 120 px, and items 30 px wide give 48 px.
                final int measuredWidth = Math.max(maxOverflowWidth, handleSize.width);
                final int measuredHeight = toolbar.overflowHeight(4);
                // Cache sizes for subsequent boundary computation
                toolbar.overflowSize = new ViewSize(measuredWidth, measuredHeight, 5);
                // Apply pixel dimensions
                FloatingToolbar.setViewSize(overflow, measuredWidth, measuredHeight);
            }

            // Runs only after mainSize and, when needed, overflowSize are set for this rebuild.
            toolbar.finishLayout();
            // Recorded only when the rebuild completes. If an exception escapes earlier, the old
            // titles and dirty remain, and the next call rebuilds again.
            lastTitles = titlesOf(list);
        }

        if (!toolbar.isShowing()) {
            // Popup not visible -- show it for the first time.
            if (!toolbar.isShowing()) {
                // Begin with a clean slate
                toolbar.hidden = false;
                toolbar.dismissed = false;
                toolbar.dismissAnimation.cancel();
                toolbar.hideAnimation.cancel();
                toolbar.reset();
                // Compute the display bounds from the current bounding box
                toolbar.computeBounds(currentBounds);
                // Position the popup to match the bounds + popup size
                toolbar.layoutPopup();
                int x = toolbar.position.x;
                int y = toolbar.position.y;
                // Gravity 0 places the popup at the computed x and y exactly, anchored to the
                // content view's window.
                toolbar.popupWindow.showAtLocation(toolbar.contentView, 0, x, y);
                toolbar.fadeIn.start();
            }
        } else if (!lastBounds.equals(currentBounds) && toolbar.isShowing() && toolbar.popupWindow.isShowing()) {
            // Bounds changed -- reposition the already-visible popup
            toolbar.reset();
            // This runs only when the bounds moved and the popup window really is showing; the
            // existing width and height are passed back so only the position changes.
            toolbar.computeBounds(currentBounds);
            toolbar.layoutPopup();
            int x = toolbar.position.x;
            int y = toolbar.position.y;
            int popupWidth = toolbar.popupWindow.getWidth();
            int popupHeight = toolbar.popupWindow.getHeight();
            toolbar.popupWindow.update(x, y, popupWidth, popupHeight);
        }
        // Both happen on every call, whichever branch ran, so the next call compares against this
        // call's state.
        dirty = false;
        lastBounds.set(currentBounds);
    }
}
