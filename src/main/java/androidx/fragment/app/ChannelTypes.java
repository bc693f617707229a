package androidx.fragment.app;

/**
 * The notification channel types: 1 default, 2 messages, 3 calls.
 */
public final class ChannelTypes {

    /** The types 1 to {@code count}. */
    public static int[] getChannelTypes(int count) {
        int[] types = new int[count];
        for (int i = 0; i < count; i++)
            types[i] = i + 1;
        return types;
    }
}
