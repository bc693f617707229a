package l;

import android.view.MenuItem;

/** Stand-in for AppCompat's menu callback: an item was chosen (o), the menu changed mode (a). */
public interface g_2 {
    boolean o(MenuItem item);
    void a(i_2 menu);
}
