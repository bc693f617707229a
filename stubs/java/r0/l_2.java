package r0;

/** Stand-in for AppCompat's menu hover listener: the popup it belongs to. */
public class l_2 {
    public Object e;
}
