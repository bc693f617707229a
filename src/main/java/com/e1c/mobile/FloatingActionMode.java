/*
 * ActionMode that shows its menu in a floating toolbar near an anchor view instead of in a bar, so
 * title, subtitle and custom view calls are ignored. Menu clicks go through
 * ActionModeItemClickListener. invalidate asks the callback to prepare the menu and then
 * recomputes the content rect. invalidateContentRect gets that rect from the callback, and
 * updatePosition moves it to screen coordinates, clips it to the display and the anchor's visible
 * area, and passes it to floatingToolbar and the WindowLayoutHelper state. state and
 * floatingToolbar are not set here and must be assigned before finish, hide, onWindowFocusChanged
 * or updatePosition runs.
 */
package com.e1c.mobile;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.view.menu.MenuBuilder;

import java.lang.reflect.Method;

public final class FloatingActionMode extends ActionMode {
	
	public final ActionModeCallback callback;
	public final App app;
	public final MenuBuilder menu;
	public WindowLayoutHelper state;
	public ActionMenuPopup floatingToolbar;
	
	public final View anchorView;
	public final Rect contentRect;
	public final Rect visibleRect;
	public final Rect lastRect;
	/**
	 * Anchor position on screen, taken in the constructor; updatePosition uses it as the fallback
	 * offset.
	 */
	public final int[] screenLocation;
	public final int[] tmpLocation;
	/**
	 * Screen location of the anchor's root view, used to move getChildVisibleRect results to
	 * screen coordinates.
	 */
	public final int[] childOffset;
	/**
	 * Holds the anchor's visible rect in screen coordinates, not insets; updatePosition clips
	 * against it.
	 */
	public final Rect contentInsets;
	public final Rect visibleInsets;
	public final Rect screenRect;
	public final int toolbarHeight;
	
	/**
	 * Mode 0 is posted 50 ms after the visible rect changes, and mode 1 is posted by hide; both
	 * are removed from the anchor in finish.
	 */
	public final ResetTask repositionRunnable = new ResetTask(this, 0); 
	public final ResetTask hideRunnable = new ResetTask(this, 1); 
	
	public int type = TYPE_FLOATING;
	
	public FloatingActionMode(App app, ActionModeCallback callback, View anchorView) {
		this.app = app;
		this.callback = callback;
		menu = new MenuBuilder(app);
		menu.defaultShowAsAction = 1;
		this.menu.callback = new ActionModeItemClickListener(this);		
		this.contentRect = new Rect();
		this.visibleRect = new Rect();
		this.lastRect = new Rect();
		this.screenLocation = new int[2];
		this.tmpLocation = new int[2];
		this.childOffset = new int[2];		
		this.contentInsets = new Rect();
		this.visibleInsets = new Rect();
		this.screenRect = new Rect();
		
		this.anchorView = anchorView;
		anchorView.getLocationOnScreen(screenLocation);
		// The anchor's visible rect on screen, as ViewLocationWatcher keeps it from the next draw on.
		anchorView.getRootView().getLocationOnScreen(childOffset);
		anchorView.getGlobalVisibleRect(contentInsets);
		contentInsets.offset(childOffset[0], childOffset[1]);

		// Extra pixels allowed below the anchor's visible bottom when the content rect is clipped.
		this.toolbarHeight = app.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_bottom_allowance);		
	}

	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	public void setTitle(int resId) {
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
	}

	@Override
	public void setSubtitle(int resId) {
	}

	@Override
	public void setCustomView(View view) {
	}

	@Override
	public void invalidate() {
		Menu menu = getMenu();
		callback.onPrepareActionMode(this, menu);
		invalidateContentRect();
	}

	@Override
	public void finish() {
		final WindowLayoutHelper state = this.state;
		// Detaches the layout listener and dismisses the toolbar, then drops pending posts so no
		// reposition or hide runs after the mode ends, and only then notifies the callback.
		state.pending = false;
		final ActionMenuPopup menuPopup = state.host;
		menuPopup.window.getDecorView().removeOnLayoutChangeListener(menuPopup.observer);
		// Dismiss the toolbar popup unless it is already dismissed
		menuPopup.toolbar.dismiss();
		anchorView.removeCallbacks(repositionRunnable);
		anchorView.removeCallbacks(hideRunnable);

		callback.onDestroyActionMode(this);
	}

	@Override
	public Menu getMenu() {
		return menu;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public View getCustomView() {
		return null;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return new MenuInflater(app);
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void invalidateContentRect() {
		Rect contentRect = this.contentRect;
		callback.onGetContentRect(this, anchorView, contentRect);
		updatePosition();
	}

	@Override
	public void hide(long duration) {
		// The default constant is handled first, so it means 2000 ms rather than an immediate
		// hide. Any duration is then capped at 3000 ms, so 5000 becomes 3000. Zero or a negative
		// value runs the hide task at once.
		if (duration == ActionMode.DEFAULT_HIDE_DURATION) {
			duration = 2000L;
		}
		duration = Math.min(3000L, duration);		
		final View parent = this.anchorView;
		final ResetTask hideRunnable = this.hideRunnable; 
		parent.removeCallbacks(hideRunnable);
		if (duration <= 0) {
			hideRunnable.run();
		} else {
			this.state.keyboardShown = true;
			this.state.refreshLayout();
			parent.postDelayed(hideRunnable, duration);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// The floating UI's enabled flag follows window focus.
		this.state.enabled = hasWindowFocus;
		this.state.refreshLayout();
	}
	
	public void updatePosition() {
		final Rect visibleRect = this.visibleRect;
		visibleRect.set(contentRect);
        final View view = this.anchorView;
 		ViewParent parent = view.getParent();
		final int[] coords = this.screenLocation;
 		// On API 24 and later, with a ViewGroup parent, the hidden getChildVisibleRect is called
 		// by reflection and the result is moved by the root's screen offset. Otherwise, or on any
 		// failure, the rect is moved by the anchor's screen location; for example, content
 		// (10,20,110,60) with the anchor at (0,300) becomes (10,320,110,360).
 		if (Build.VERSION.SDK_INT >= 24 && (parent instanceof ViewGroup)) {
 			try {
				Method method = parent.getClass().getMethod(
						"getChildVisibleRect", // $NON-NLS-1$
						new Class<?>[] {
								View.class, Rect.class, Point.class,
								Boolean.TYPE });
				method.invoke(parent, new Object[] {
						view, visibleRect, null, Boolean.TRUE });
 				final int[] offset = this.childOffset;
   				visibleRect.offset(offset[0], offset[1]);
 			} catch (Throwable e) {
 				visibleRect.offset(coords[0], coords[1]);
 			}
 		} else {
 			visibleRect.offset(coords[0], coords[1]);
 		}
 		
 		final DisplayMetrics displayMetrics = app.getApplicationContext()
 				.getResources().getDisplayMetrics();
 		final int screenWidth = displayMetrics.widthPixels;
 		final int screenHeight = displayMetrics.heightPixels;
 		final Rect screenRect = this.screenRect;
 		screenRect.set(0, 0, screenWidth, screenHeight);
 		
 		final Rect contentInsets = this.contentInsets;
 		// Inclusive overlap with the display and with the anchor's visible rect, so a rect
 		// touching an edge still counts as visible.
 		boolean rectVisible = visibleRect.left <= screenRect.right
				&& screenRect.left <= visibleRect.right
				&& visibleRect.top <= screenRect.bottom
				&& screenRect.top <= visibleRect.bottom
				&& visibleRect.left <= contentInsets.right && contentInsets.left <= visibleRect.right
				&& visibleRect.top <= contentInsets.bottom && contentInsets.top <= visibleRect.bottom;
 		if (!rectVisible) {
 			// Content fully off screen or out of the anchor's sight leaves an empty rect, which
 			// lastRect then records.
 			this.state.dialogOpen = true;
 			visibleRect.setEmpty();
 		} else {
 			this.state.dialogOpen = false;
			// Intersects with the anchor's visible rect, extending the bottom by toolbarHeight.
			// Example: visible (10,320,110,400), insets (0,0,400,340) and toolbarHeight 48 give
			// (10,320,110,388).
			visibleRect.set(Math.max(visibleRect.left, contentInsets.left),
					Math.max(visibleRect.top, contentInsets.top), Math.min(
							visibleRect.right, contentInsets.right), Math.min(
							visibleRect.bottom, contentInsets.bottom+toolbarHeight));
			final Rect lastRect = this.lastRect;
 			// Only a changed rect reschedules: the pending reposition is replaced by one 50 ms
 			// later, menuOpen is set, and the toolbar gets the new bounds, with a redraw if it is
 			// showing.
 			if (!visibleRect.equals(lastRect)) {
				final ResetTask repositionRunnable = this.repositionRunnable; 
 				view.removeCallbacks(repositionRunnable);
				this.state.menuOpen = true;
 				view.postDelayed(repositionRunnable, 50);
 				floatingToolbar.currentBounds.set(visibleRect);
 				if (floatingToolbar.toolbar.isShowing()) {
 					floatingToolbar.update();
 				}
 			}
 		}
        // Runs on every call; lastRect also records an empty result, so a later return to
        // visibility counts as a change.
        this.state.refreshLayout();
        lastRect.set(visibleRect);
 	}
}
