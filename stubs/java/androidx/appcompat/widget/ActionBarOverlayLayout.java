package androidx.appcompat.widget;

/** Stand-in for AppCompat's action bar layout (not in this build): its running top animation. */
public class ActionBarOverlayLayout {
    public Object currentActionBarTopAnimator;
    public boolean animatingForFling;
}
