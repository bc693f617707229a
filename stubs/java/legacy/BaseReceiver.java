package legacy;

import android.content.BroadcastReceiver;

/** Stand-in for androidx.legacy's wakeful receiver base: a plain broadcast receiver. */
public abstract class BaseReceiver extends BroadcastReceiver {
}
