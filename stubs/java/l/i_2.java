package l;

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
 * click listener, else the menu's callback {@link #e}.
 */
public class i_2 implements Menu {

    public final Context context;
    /** How new items show as actions. */
    public int l;
    public g_2 e;
    private final ArrayList<j_2> items = new ArrayList<>();

    public i_2(Context context) {
        this.context = context;
    }

    /** Chooses the item (performItemAction); the flags say whether the menu stays open. */
    public boolean p(MenuItem item, Object presenter, int flags) {
        j_2 choice = (j_2) item;
        if (choice == null || !choice.isEnabled())
            return false;
        boolean handled = choice.invoke();
        if (!handled && e != null)
            handled = e.o(choice);
        return handled;
    }

    /** Closes the menu; no presenter shows it here, so there is nothing to take down. */
    public void c(boolean all) {
    }

    @Override public MenuItem add(CharSequence title) { return add(0, 0, 0, title); }
    @Override public MenuItem add(int titleRes) { return add(0, 0, 0, titleRes); }
    @Override public MenuItem add(int groupId, int itemId, int order, int titleRes) { return add(groupId, itemId, order, context.getString(titleRes)); }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        j_2 item = new j_2(context, groupId, itemId, order, title);
        item.setShowAsAction(l);
        int at = 0;
        while (at < items.size() && items.get(at).getOrder() <= order)
            at++;
        items.add(at, item);
        return item;
    }

    @Override public SubMenu addSubMenu(CharSequence title) { throw new UnsupportedOperationException(); }
    @Override public SubMenu addSubMenu(int titleRes) { throw new UnsupportedOperationException(); }
    @Override public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) { throw new UnsupportedOperationException(); }
    @Override public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) { throw new UnsupportedOperationException(); }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        return 0;
    }

    @Override
    public void removeItem(int id) {
        items.removeIf(item -> item.getItemId() == id);
    }

    @Override
    public void removeGroup(int groupId) {
        items.removeIf(item -> item.getGroupId() == groupId);
    }

    @Override public void clear() { items.clear(); }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (j_2 item : items)
            if (item.getGroupId() == group)
                item.setCheckable(checkable);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (j_2 item : items)
            if (item.getGroupId() == group)
                item.setVisible(visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (j_2 item : items)
            if (item.getGroupId() == group)
                item.setEnabled(enabled);
    }

    @Override
    public boolean hasVisibleItems() {
        for (j_2 item : items)
            if (item.isVisible())
                return true;
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        for (j_2 item : items)
            if (item.getItemId() == id)
                return item;
        return null;
    }

    @Override public int size() { return items.size(); }
    @Override public MenuItem getItem(int index) { return items.get(index); }
    @Override public void close() { c(true); }
    @Override public boolean performShortcut(int keyCode, KeyEvent event, int flags) { return false; }
    @Override public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return p(findItem(id), null, flags);
    }

    @Override public void setQwertyMode(boolean isQwerty) { }
}
