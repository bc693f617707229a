/*
 * Every callback takes no arguments and returns nothing, so a listener keeps any state it needs.
 */
package com.e1c.mobile;

/**
 * Hears the activity's lifecycle; App passes each of its callbacks on to every registered listener.
 */
public interface LifecycleListener {

    void onStart();
    void onStop();
    void onPause();
    void onResume();
    void onDestroy();
    void onRotate();
}
