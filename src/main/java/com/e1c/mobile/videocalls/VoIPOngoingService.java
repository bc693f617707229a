/*
 * A VoIPForegroundService subclass that adds no members, so it behaves just as its parent does.
 */
package com.e1c.mobile.videocalls;

public class VoIPOngoingService extends VoIPForegroundService {

}
