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

    public static final NoOpMenuItemClickListener DEFAULT_ITEM_LISTENER = new NoOpMenuItemClickListener();

    public final Rect currentBounds = new Rect();
    public final Rect lastBounds = new Rect();

    public final FloatingToolbar toolbar;
    public final Window window;

    public final LayoutChangeListener observer = new LayoutChangeListener(this);

    public ArrayList lastTitles = new ArrayList();

    public MenuBuilder menu;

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
        return TextUtils.isEmpty(item.getTitle()) && item.getIcon() != null;
    }

    public static AnimatorSet fadeOutAnimator(final ViewGroup container, int startDelay, AnimatorListenerAdapter listenerAdapter) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(container, View.ALPHA, 1, 0);
        fadeOut.setDuration(100); // 0x64
        animatorSet.playTogether(fadeOut);
        animatorSet.setStartDelay(startDelay);
        animatorSet.addListener(listenerAdapter);
        return animatorSet;
    }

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
        boolean needsRebuild = !lastTitles.equals(titlesOf(list)) || dirty;
        final FloatingToolbar boundsHolder = this.toolbar;

        if (needsRebuild) {
            if (!boundsHolder.dismissed) {
                boundsHolder.hidden = false;
                boundsHolder.dismissed = true;
                boundsHolder.hideAnimation.cancel();
                boundsHolder.dismissAnimation.start();
                boundsHolder.touchableRegion.setEmpty();
            }
            boundsHolder.itemClickListener = this.itemClickListener;
            boundsHolder.reset();
            boundsHolder.overflowSize = null;
            boundsHolder.mainSize = null;
            boundsHolder.expanded = false;

            final InterceptLinearLayout container = boundsHolder.primaryPanel;
            container.removeAllViews();

            // Reset overflow adapter
            final SyncedListView overflow = boundsHolder.secondaryPanel;
            ListAdapter listAdapter = overflow.getAdapter();
            if (listAdapter instanceof ArrayAdapter) { ((ArrayAdapter)listAdapter).clear(); }
            overflow.setAdapter(listAdapter);

            // Reset popup sub-view
            boundsHolder.contentContainer.removeAllViews();

            final View contentView = boundsHolder.contentView;
            Rect frame = boundsHolder.visibleFrame;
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
            final ViewSize handleSize = boundsHolder.handleSize;
            boolean itemsPlaced = true;
            while (!pending.isEmpty()) {
                final MenuItem next = pending.peek();
                int btnMaxWidth = maxWidth;
                if (list.size() > 1) {
                    btnMaxWidth = maxWidth - handleSize.width;
                }
                View button;
                if (isIconOnly(next)) {
                    button = LayoutInflater.from(boundsHolder.app).inflate(R.layout.floating_toolbar_icon_button, null);
                    final ImageButton imgBtn = button.findViewById(R.id.icon);
                    imgBtn.setImageDrawable(next.getIcon());
                } else {
                    // Plain text button
                    Button txtBtn = (Button)LayoutInflater.from(boundsHolder.app).inflate(R.layout.floating_toolbar_text_button, null);
                    button = txtBtn;
                    txtBtn.setText(next.getTitle());
                    button.setContentDescription(next.getTitle());
                    txtBtn.setEllipsize(TextUtils.TruncateAt.END);
                    txtBtn.setMaxWidth(btnMaxWidth);
                }
                if (itemsPlaced) {
                    // first item - extra left padding
                    button.setPadding((int)(button.getPaddingLeft() * 1.5), button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
                    itemsPlaced = false;
                }
                if (pending.size() == 1) {
                    // last item - extra right padding
                    button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), (int)(button.getPaddingRight() * 1.5), button.getPaddingBottom());
                }
                button.measure(0, 0); // UNSPECIFIED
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
                if (isIconOnly(next)) {
                    clickTarget = button.findViewById(R.id.icon);
                } else {
                    clickTarget = button;
                }
                clickTarget.setTag(next);
                clickTarget.setOnClickListener(boundsHolder.itemClickHandler);
                container.addView(button);
                final ViewGroup.LayoutParams params = button.getLayoutParams();
                params.width = itemWidth;
                button.setLayoutParams(params);
                remainingWidth -= itemWidth;
                pending.pop();
            }

            if (container.getParent() != null) { throw new IllegalStateException(); }
            container.measure(0, 0);
            boundsHolder.mainSize = new ViewSize(container.getMeasuredWidth(), container.getMeasuredHeight(), 5);

            // If there are leftover items, populate the overflow list
            if (!pending.isEmpty()) {
                int overflowCount = pending.size();
                ArrayAdapter adapter = (ArrayAdapter)overflow.getAdapter();
                adapter.clear();
                // Scan items beyond the visible block
                for (int index = 0; index < overflowCount; ++index) {
                    adapter.add((MenuItem)pending.get(index));
                }
                overflow.setAdapter(adapter);
                // Position the overflow list
                if (boundsHolder.overflowAtTop) {
                    overflow.setY(0);
                } else {
                    overflow.setY(handleSize.height);
                }

                // Measure overflow pane width
                int maxOverflowWidth = 0;
                int itemCount = overflow.getAdapter().getCount();
                for (int index = 0; index < itemCount; ++index) {
                    final MenuItem um = (MenuItem)overflow.getAdapter().getItem(index);
                    // Obtain the reusable item views from the CertChainValidator
                    final CertChainValidator validator = boundsHolder.itemViews;
                    View itemView;
                    // Icon-only items are measured with the image item view
                    if (isIconOnly(um)) {
                        itemView = (View)validator.validator;
                        ((ImageView)itemView.findViewById(R.id.icon)).setImageDrawable(um.getIcon());
                    } else {
                        itemView = (TextView)validator.anchors;
                        // Else use regular TextView
                        ((TextView)itemView).setText((CharSequence)um.getTitle());
                    }
                    itemView.measure(0, 0);
                    maxOverflowWidth = Math.max(itemView.getMeasuredWidth(), maxOverflowWidth);
                }
                final int measuredWidth = Math.max(maxOverflowWidth, handleSize.width);
                final int measuredHeight = boundsHolder.overflowHeight(4);
                // Cache sizes for subsequent boundary computation
                boundsHolder.overflowSize = new ViewSize(measuredWidth, measuredHeight, 5);
                // Apply pixel dimensions
                FloatingToolbar.setViewSize(overflow, measuredWidth, measuredHeight);
            }

            boundsHolder.finishLayout();
            lastTitles = titlesOf(list);
        }

        if (!boundsHolder.isShowing()) {
            // Popup not visible -- show it for the first time.
            if (!boundsHolder.isShowing()) {
                // Begin with a clean slate
                boundsHolder.hidden = false;
                boundsHolder.dismissed = false;
                boundsHolder.dismissAnimation.cancel();
                boundsHolder.hideAnimation.cancel();
                boundsHolder.reset();
                // Compute the display bounds from the current bounding box
                boundsHolder.computeBounds(currentBounds);
                // Position the popup to match the bounds + popup size
                boundsHolder.layoutPopup();
                int x = boundsHolder.position.x;
                int y = boundsHolder.position.y;
                boundsHolder.popupWindow.showAtLocation(boundsHolder.contentView, 0, x, y);
                boundsHolder.fadeIn.start();
            }
        } else if (!lastBounds.equals(currentBounds) && boundsHolder.isShowing() && boundsHolder.popupWindow.isShowing()) {
            // Bounds changed -- reposition the already-visible popup
            boundsHolder.reset();
            boundsHolder.computeBounds(currentBounds);
            boundsHolder.layoutPopup();
            int x = boundsHolder.position.x;
            int y = boundsHolder.position.y;
            int popupWidth = boundsHolder.popupWindow.getWidth();
            int popupHeight = boundsHolder.popupWindow.getHeight();
            boundsHolder.popupWindow.update(x, y, popupWidth, popupHeight);
        }
        dirty = false;
        lastBounds.set(currentBounds);
    }
}
