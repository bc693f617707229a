package androidx.appcompat.view.menu;

/** Stand-in for AppCompat's cascading menu popup: whether it closes at once. */
public class CascadingMenuPopup {
    public boolean shouldCloseImmediately;

    /** An entry of the cascade: its menu. */
    public static class CascadingMenuInfo {
        public MenuBuilder menu;
    }

    /** The menu hover listener: the popup it belongs to. */
    public static class ItemHoverListener {
        public Object popup;
    }
}
