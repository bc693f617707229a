/*
 * Menu item listener that never consumes a click, returning false for every item.
 */
package com.e1c.mobile;

import android.view.MenuItem;

public final class NoOpMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}
}
