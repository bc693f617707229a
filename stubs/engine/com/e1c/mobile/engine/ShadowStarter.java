package com.e1c.mobile.engine;

import com.e1c.mobile.Starter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine stand-in's side of Starter: the request it is handed is recorded. */
@Implements(Starter.class)
public class ShadowStarter {

    @Implementation
    protected static void NativeLaunch(String request) {
        Engine.record("NativeLaunch", request);
    }
}
