/*
 * Click listener for the overflow list. It looks up the tapped MenuItem by position in the list's
 * adapter and passes it to the toolbar's itemClickListener, or drops the click when none is set.
 */
package com.e1c.mobile;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

public final class MenuItemClickForwarder implements AdapterView.OnItemClickListener
{
	public MenuItemClickForwarder(FloatingToolbar toolbar, SyncedListView listView)
	{
		this.toolbar = toolbar;
		this.listView = listView;
	}

	public final FloatingToolbar toolbar;
	public final SyncedListView listView;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		MenuItem menuItem = (MenuItem) listView.getAdapter().getItem(position);

		if (toolbar.itemClickListener != null)
		{
			toolbar.itemClickListener.onMenuItemClick(menuItem);
		}
	}
}
