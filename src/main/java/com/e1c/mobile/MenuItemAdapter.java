/*
 * List adapter for a FloatingToolbar's overflow menu items. Each row is built by the toolbar's
 * itemViews factory at the overflow width, as either an icon view or a text view. The two kinds
 * are reported as separate view types, so a recycled view is only reused for its own kind.
 */
package com.e1c.mobile;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public final class MenuItemAdapter extends ArrayAdapter<MenuItem>
{
	public MenuItemAdapter(FloatingToolbar toolbar, App context)
	{
		super(context, 0);
		this.toolbar = toolbar;
	}

	public final FloatingToolbar toolbar;

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return ActionMenuPopup.isIconOnly(getItem(position)) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MenuItem item = getItem(position);

		CertChainValidator factory = toolbar.itemViews;
		int width = toolbar.overflowSize.width;

		final View itemView;
		if (ActionMenuPopup.isIconOnly(item))
			itemView = factory.createIconItemView(item, width, convertView);
		else
			itemView = factory.createTextItemView(item, width, convertView);

		return itemView;
	}
}
