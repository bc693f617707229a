/*
 * Wraps a floating action mode's callback so that creating, preparing and clicking go straight to
 * it. Ending the mode also resets App's action-mode state and reports the end to the window's
 * callback. The content rectangle comes from the wrapped callback when it can supply one.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * Wraps the callback of a floating action mode: every call goes on to it, and the end of the mode
 * also clears App's toolbar and tells the window.
 */
public final class ActionModeCallback extends ActionMode.Callback2 {
    public final App app;
    public final ActionMode.Callback callback;

    public ActionModeCallback(App app, ActionMode.Callback callback) {
        this.app = app;
        this.callback = callback;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return callback.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return callback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return callback.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The wrapped callback ends first. App's actionMode is reset only if it still points at
        // this mode, so a newer mode started meanwhile is kept.
        callback.onDestroyActionMode(mode);
        app.clearActionMode();
        if (app.actionMode == mode)
            app.actionMode = null;
        // The window may have no callback set, hence the null check before reporting the finished
        // mode.
        Window.Callback windowCallback = app.getWindow().getCallback();
        if (windowCallback != null)
            windowCallback.onActionModeFinished(mode);
    }

    /** The wrapped callback's rect, or else the whole view. */
    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        // Two callback kinds can supply a rectangle; any other gets the view's full bounds in its
        // own coordinates, from 0,0 to width,height.
        if (callback instanceof ActionMode.Callback2)
            ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
        else if (callback instanceof App.IActionModeCallback2)
            ((App.IActionModeCallback2) callback).onGetContentRect(mode, view, outRect);
        else
            outRect.set(0, 0, view.getWidth(), view.getHeight());
    }
}
