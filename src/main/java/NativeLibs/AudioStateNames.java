/*
 * Maps the 1-based codes of a call's Bluetooth headset state and audio output to names for the
 * log; both lookups share one range check.
 */
package NativeLibs;

/**
 * Names of the call audio states, for the log.
 */
public final class AudioStateNames {

    private static final String[] BLUETOOTH_STATES = { "HEADSET_UNAVAILABLE", "HEADSET_AVAILABLE", "SCO_CONNECTING",
            "SCO_DISCONNECTING", "SCO_CONNECTED", "UNINITIALIZED" };
    private static final String[] AUDIO_DEVICES = { "SPEAKER_PHONE", "WIRED_HEADSET", "EARPIECE", "BLUETOOTH", "NONE" };

    /**
     * Codes start at 1, so value 1 gives names[0]; anything outside 1 to the list's length, such
     * as 0 or 7 for the Bluetooth list, yields the text "null" instead of throwing.
     */
    private static String name(String[] names, int value) {
        return value >= 1 && value <= names.length ? names[value - 1] : "null";
    }

    /** The Bluetooth headset state, 1 to 6. */
    public static String bluetoothStateName(int state) {
        return name(BLUETOOTH_STATES, state);
    }

    /** The audio output, 1 to 5. */
    public static String audioDeviceName(int device) {
        return name(AUDIO_DEVICES, device);
    }
}
