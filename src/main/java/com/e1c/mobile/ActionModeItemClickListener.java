package com.e1c.mobile;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public final class ActionModeItemClickListener implements MenuBuilder.Callback {
    public final FloatingActionMode owner;
    public ActionModeItemClickListener(FloatingActionMode owner) {
        this.owner = owner;
    }
    @Override
    public final boolean onMenuItemSelected(MenuItem item) {
        // Item clicks go to the wrapped callback with the action mode as owner. The other callback does
        // nothing.
        return owner.callback.callback.onActionItemClicked(owner, item);
    }
    @Override
    public final void onMenuModeChange(MenuBuilder menu) {
    }
}
