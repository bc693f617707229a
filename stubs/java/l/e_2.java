package l;

/** Stand-in for AppCompat's cascading menu popup: whether it closes at once. */
public class e_2 {
    public boolean C;
}
