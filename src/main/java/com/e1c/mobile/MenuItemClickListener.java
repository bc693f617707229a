package com.e1c.mobile;

import android.view.MenuItem;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final FloatingActionMode owner;
    public MenuItemClickListener(FloatingActionMode owner) {
        this.owner = owner;
    }
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // The result of menu.performItemAction is returned as this click's handled flag.
        return owner.menu.performItemAction(item, null, 0);
    }
}
