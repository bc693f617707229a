package com.e1c.mobile;

import android.view.MenuItem;

public final class ActionModeItemClickListener implements l.g_2 {
    public final FloatingActionMode owner;
    public ActionModeItemClickListener(FloatingActionMode owner) {
        this.owner = owner;
    }
    @Override
    public final boolean o(MenuItem item) {
        // Item clicks go to the wrapped callback with the action mode as owner. The other callback does
        // nothing.
        return owner.callback.callback.onActionItemClicked(owner, item);
    }
    @Override
    public final void a(l.i_2 i) {
    }
}
