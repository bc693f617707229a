package androidx.appcompat.view.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * Stand-in for AppCompat's menu builder: a plain list of items. Choosing an item runs its own
 * click listener, else the menu's {@link #callback}.
 */
public class MenuBuilder implements Menu {

    public final Context context;
    /** How new items show as actions. */
    public int defaultShowAsAction;
    public Callback callback;
    private final ArrayList<MenuItemImpl> items = new ArrayList<>();

    public MenuBuilder(Context context) {
        this.context = context;
    }

    /** Chooses the item (performItemAction); the flags say whether the menu stays open. */
    public boolean performItemAction(MenuItem item, Object presenter, int flags) {
        MenuItemImpl choice = (MenuItemImpl) item;
        if (choice == null || !choice.isEnabled())
            return false;
        boolean handled = choice.invoke();
        // AppCompat asks this callback before the item's intent and closes the menu unless the
        // flags say not to. Here the callback runs only when neither listener nor intent handles
        // the item, and the menu is never closed.
        if (!handled && callback != null)
            handled = callback.onMenuItemSelected(choice);
        return handled;
    }

    /** Closes the menu; no presenter shows it here, so there is nothing to take down. */
    public void close(boolean closeAllMenus) {
    }

    @Override public MenuItem add(CharSequence title) { return add(0, 0, 0, title); }
    @Override public MenuItem add(int titleRes) { return add(0, 0, 0, titleRes); }
    @Override public MenuItem add(int groupId, int itemId, int order, int titleRes) { return add(groupId, itemId, order, context.getString(titleRes)); }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        MenuItemImpl item = new MenuItemImpl(context, groupId, itemId, order, title);
        item.setShowAsAction(defaultShowAsAction);
        int at = 0;
        while (at < items.size() && items.get(at).getOrder() <= order)
            at++;
        items.add(at, item);
        return item;
    }

    /**
     * AppCompat builds a submenu here; every addSubMenu form in this class throws instead.
     */
    @Override public SubMenu addSubMenu(CharSequence title) { throw new UnsupportedOperationException(); }
    @Override public SubMenu addSubMenu(int titleRes) { throw new UnsupportedOperationException(); }
    @Override public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) { throw new UnsupportedOperationException(); }
    @Override public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) { throw new UnsupportedOperationException(); }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        // Adds no items and always returns 0, whereas AppCompat adds an item for each matching
        // activity.
        return 0;
    }

    @Override
    public void removeItem(int id) {
        // Removes every item with this id; AppCompat removes only the first one it finds.
        items.removeIf(item -> item.getItemId() == id);
    }

    @Override
    public void removeGroup(int groupId) {
        items.removeIf(item -> item.getGroupId() == groupId);
    }

    @Override public void clear() { items.clear(); }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        // The exclusive flag is dropped, so checking one item of the group never unchecks the
        // others.
        for (MenuItemImpl item : items)
            if (item.getGroupId() == group)
                item.setCheckable(checkable);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (MenuItemImpl item : items)
            if (item.getGroupId() == group)
                item.setVisible(visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItemImpl item : items)
            if (item.getGroupId() == group)
                item.setEnabled(enabled);
    }

    @Override
    public boolean hasVisibleItems() {
        for (MenuItemImpl item : items)
            if (item.isVisible())
                return true;
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        for (MenuItemImpl item : items)
            if (item.getItemId() == id)
                return item;
        return null;
    }

    @Override public int size() { return items.size(); }
    @Override public MenuItem getItem(int index) { return items.get(index); }
    @Override public void close() { close(true); }
    /**
     * Shortcuts never match here, unlike AppCompat.
     */
    @Override public boolean performShortcut(int keyCode, KeyEvent event, int flags) { return false; }
    @Override public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return performItemAction(findItem(id), null, flags);
    }

    @Override public void setQwertyMode(boolean isQwerty) { }

    /** Hears the menu: an item was chosen, the menu changed mode. */
    public interface Callback {
        boolean onMenuItemSelected(MenuItem item);
        void onMenuModeChange(MenuBuilder menu);
    }
}
