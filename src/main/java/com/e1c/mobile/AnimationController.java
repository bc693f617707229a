/*
 * Contract for attaching an animation set, counting, checking run state and seeking.
 */
package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

public interface AnimationController {
    void attach(AnimationSet animationSet, boolean startNow);

    int getCount();

    boolean isRunning();

    void seekTo(long position);
}
