package l;

/** Stand-in for AppCompat's cascading-menu entry: its menu. */
public class d_2 {
    public i_2 b;
}
