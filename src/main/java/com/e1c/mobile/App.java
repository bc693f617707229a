/*
 * Hosts the one activity whose window shows a native engine's views. It loads the native libraries
 * on a background thread and shows a splash view until the engine installs its root view through
 * show. It then forwards lifecycle, key, back, configuration, permission and activity-result
 * events to native methods. Static entry points reach the live instance through sActivity, which
 * onCreate replaces when a newer instance starts, moving the content view and lifecycle listeners
 * across and finishing the old one. Outstanding permission requests wait in
 * pendingPermissionRequests keyed by request code, and activity launches are matched back to
 * callbacks by request-code ranges, with blocking launches parked on pauseGate until
 * onActivityResult signals it.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.e1c.mobile.common.NotificationUtils;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.videocalls.VideoCalls;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import metrics.WindowBoundsProvider;
import nightmode.ConfigFlags;
import permissions.RationaleDialogTask;
import sensors.DeviceOrientationListener;
import tasks.StartApplicationTask;
import viewcompat.EdgeToEdgeCompat;

/**
 * Also acts as the native-library loader: the first instance's onCreate starts a Thread with this
 * activity as its Runnable.
 */
public class App
	extends
		ComponentActivity
	implements
		Runnable
{
	// Application state flags
	public boolean contentReady;
	/**
	 * True between onStart and onStop; show passes it to NativeApplicationStateChanged so a view
	 * installed while stopped reports the inactive state.
	 */
	public boolean active;
	/**
	 * Last seen Configuration.orientation; onConfigurationChanged calls the listeners' onRotate
	 * only when the new value differs, then stores it.
	 */
	public int orientation;
	public int pendingCount;
	public Locale locale;
	/**
	 * The engine's root view installed by show, or null while the splash is up. Many callbacks
	 * reach native only when it is non-null, and onCreate moves it from a previous instance to the
	 * new one.
	 */
	public ViewGroup contentView;
	/**
	 * Created in onCreate, enabled in onStart, and disabled in onStop and onDestroy.
	 */
	public DeviceOrientationListener orientationListener;
	/**
	 * The live instance read by the static methods. onCreate sets it, a newer instance replaces
	 * it, and only the live instance's onDestroy clears it, after which the process exits. Several
	 * static methods read it without a null check, so they expect an activity to exist.
	 */
	public static App sActivity;

	// Storage permissions
	public static final ArrayList pendingPermissionRequests = new ArrayList<>();
	/**
	 * Cached All files access answer for API 30 and above. It becomes true whenever
	 * Environment.isExternalStorageManager is true, and a code 9500 result re-reads it; once
	 * false, requestExternalStoragePermission answers false without asking again.
	 * pendingPermissionRequests above holds one entry per outstanding request, found by its
	 * request code through getPriority and reporting to the id from getTimestamp.
	 */
	public static boolean storagePermissionGranted = true;
	/**
	 * Checked one by one from API 23 to 29 and requested under code 12351.
	 */
	public static final String[] storagePermissions = new String[] {
		"android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.READ_EXTERNAL_STORAGE"
	};
	/**
	 * API 33 split media access by type, so audio needs READ_MEDIA_AUDIO there; older releases use
	 * the broad storage read permission.
	 */
	public static final String[] audioLibraryPermissions = Build.VERSION.SDK_INT >= 33
			? new String[] { "android.permission.READ_MEDIA_AUDIO" }
			: new String[] { "android.permission.READ_EXTERNAL_STORAGE" };

	// Content observers
	public final SettingsObserver rotationObserver = new SettingsObserver(this, new Handler(), 0);
	/**
	 * Registered in onCreate for both the image and the video content URIs, so a change of either
	 * kind reaches this one observer; audio changes go to audioObserver.
	 */
	public final SettingsObserver videoObserver = new SettingsObserver(this, new Handler(), 1);
	public final SettingsObserver audioObserver = new SettingsObserver(this, new Handler(), 2);

	// Download manager
	public static final ArrayList downloadIds = new ArrayList<>();
	/**
	 * Listens for ACTION_DOWNLOAD_COMPLETE. downloadFileWithUrl registers it only while
	 * downloadIds is empty, and onDestroy unregisters it only when downloadIds is non-empty, so
	 * the list also serves as the registration flag.
	 */
	public static final DiscoveryReceiver downloadReceiver = new DiscoveryReceiver(2);
	/**
	 * Fetched again in each onStart. A download queued before the first onStart fails inside the
	 * try of downloadFileWithUrl and returns 0.
	 */
	public static DownloadManager downloadManager;

	// File picker callback IDs and launchers
	public static long visualPickerCallbackId;
	/**
	 * Both launchers are created in field initializers because registerForActivityResult must run
	 * before the activity is started. This one lets the user pick several items;
	 * filePickerLauncher below allows one.
	 */
	public final ActivityResultLauncher visualPickerLauncher = registerForActivityResult(
			new ActivityResultContracts.PickMultipleVisualMedia(),
			new ResultCallbackImpl(0));
	public final ActivityResultLauncher filePickerLauncher = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(),
			new ResultCallbackImpl(1));

	// Activity result tracking
	public static final PauseGate pauseGate = new PauseGate();
	/**
	 * startActivityForResultInternal clears it first, the non-waiting path sets it when no
	 * activity handles the intent, and the method returns its negation.
	 */
	public static boolean intentStartFailed;
	public static int activityResultCode;
	public static String activityResultData;
	public static Bundle activityResultExtras;
	/**
	 * Ring of 100 native callback ids for openURLWithType: slot i is launched with request code
	 * 1000 + i, and onActivityResult reads the id back for codes 1000 to 1099. activityResultIndex
	 * wraps, so a 101st launch reuses slot 0.
	 */
	public final long[] pendingActivityCallbacks = new long[100];
	/**
	 * Callback ids for request codes 10000 to 10099; onActivityResult passes the full returned
	 * Intent data for those codes.
	 */
	public final long[] pendingResultCallbacks = new long[100];
	public int activityResultIndex;
	public static int activityRequestCode;
	public static int screenCaptureResultCode;
	public static Intent screenCaptureData;
	/**
	 * With activityRequestCode, the intent and request code a waiting start leaves for the
	 * UI-thread runnable that startActivityForResultInternal posts.
	 */
	public static Intent pendingIntent;

	// Geolocation
	public static boolean backgroundLocationPending;

	// Battery state
	public static long lastBatteryCheckTime;
	/**
	 * Last measured charge as level divided by scale; isLowBattery refreshes it at most every 30
	 * seconds, timed by lastBatteryCheckTime.
	 */
	public static float batteryLevel;

	// Orientation cache
	public static int cachedOrientation = -1;
	public static int savedOrientation = -1;
	public static long lastEventTime;

	// Context menu / action mode
	public FloatingActionMode actionMode;
	/**
	 * The view the floating action mode is anchored to. preDrawListener is attached to its tree
	 * observer, and clearActionMode removes both.
	 */
	public View actionModeView;
	public ViewLocationWatcher preDrawListener;
	public ActionMenuPopup actionMenuPopup;
	/**
	 * Called in order on start, resume, pause, stop, rotation and destroy; onCreate moves them
	 * from a previous instance so they survive the handover.
	 */
	public final ArrayList lifecycleListeners = new ArrayList<>();

	// Proximity sensor
	public static PowerManager.WakeLock proximityWakeLock = null;
	public static Sensor proximitySensor = null;
	public static ProximitySensorListener proximityListener = null;

	// NFC
	public NfcTagListener nfcTagHandler;

	// Misc
	public static Object sStatisticsAppMetricaObject;
	/**
	 * Whether the framework consumed the last ACTION_DOWN; dispatchKeyEvent uses it to keep the
	 * matching ACTION_UP from native.
	 */
	public boolean keyDownHandled;
	public SafeAreaInsets safeAreaInsets = new SafeAreaInsets();
	public boolean rotationLocked;
	/** The media tools the engine has open; media-library changes reach the engine only meanwhile. */
	public static MultimediaToolsImpl multimediaSession;

	/**
	 * Draws the content view into a new ARGB_8888 bitmap of its current size. Returns null when
	 * there is no activity or content view, or when the view is not laid out yet (zero width or
	 * height).
	 */
	public static Bitmap createSnapshot() {
		App activity = sActivity;
		if (activity != null) {
			View rootView = activity.contentView;
			if (rootView != null) {
				if (rootView.getWidth() > 0 &&
						rootView.getHeight() > 0) {
					Bitmap bitmap = Bitmap.createBitmap(
						rootView.getWidth(),
						rootView.getHeight(),
						android.graphics.Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					rootView.draw(canvas);
					return bitmap;
				}
			}
		}
		return null;
	}

	/**
	 * Queues a download to filePath over mobile or Wi-Fi, not while roaming, with a notification
	 * on completion. Returns the DownloadManager id, or 0 when the request could not be built or
	 * queued, since any exception is swallowed. Holding the downloadIds lock covers both the
	 * register-on-first check and the add, so two callers of this method cannot both register the
	 * receiver.
	 */
	public static long downloadFileWithUrl(String url, String filePath) {
		long requestId = 0L;
		synchronized (downloadIds) {
			if (downloadIds.isEmpty()) {
				if (Build.VERSION.SDK_INT >= 33) {
					ApiCompat.registerReceiver(
						sActivity,
						downloadReceiver,
						new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				} else {
					sActivity.registerReceiver(downloadReceiver,
						new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				}
			}
			try {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
					.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
					.setAllowedOverRoaming(false)
					.setVisibleInDownloadsUi(true)
					.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
					.setDestinationUri(Uri.fromFile(new File(filePath)));
				requestId = downloadManager.enqueue(request);
				downloadIds.add(requestId);
			} catch (Exception ignored) {
			}
		}
		return requestId;
	}

	/**
	 * Below API 23 permissions are granted at install and the result stays true. API 23 to 29
	 * needs both storagePermissions granted. From API 30 the cached flag decides, but a live All
	 * files access grant first sets it to true.
	 */
	public static boolean externalStoragePermissionGranted() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= 30) {
			if (Environment.isExternalStorageManager()) {
				storagePermissionGranted = true;
			}
			granted = storagePermissionGranted;
		} else if (Build.VERSION.SDK_INT >= 23) {
			for (int i = 0; i < storagePermissions.length; i++) {
				if (sActivity.checkSelfPermission(storagePermissions[i]) != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}
		return granted;
	}

	public static String getActivityResultData() {
		return activityResultData;
	}

	public static Bundle getActivityResultExtrasData() {
		return activityResultExtras;
	}

	/**
	 * Reads the display rotation once and caches its Utils.rotationForOrientation mapping in
	 * cachedOrientation, where -1 means not read yet; later calls return the cache without
	 * touching the display.
	 */
	public static int getDeviceOrientation() {
		if (cachedOrientation == -1) {
			Display display = sActivity.getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
			cachedOrientation = Utils.rotationForOrientation(rotation);
		}
		return cachedOrientation;
	}

	/**
	 * Maps a value to a type code: 0 to 14 for single values, 20 to 28 for primitive and String
	 * arrays, 29 to 33 for Parcelable arrays, 34 for InternalRecordNdef arrays, 40 to 45 for
	 * non-empty lists, and -1 for anything else. A null value throws NullPointerException from
	 * getClass.
	 */
	public static int getElementTypeCode(Object value) {
		Class cls = value.getClass();
		if (cls.equals(Byte.class)) return 0;
		if (cls.equals(Character.class)) return 1;
		if (cls.equals(Double.class)) return 2;
		if (cls.equals(Float.class)) return 3;
		if (cls.equals(Integer.class)) return 4;
		if (cls.equals(Long.class)) return 5;
		if (cls.equals(Short.class)) return 6;
		if (cls.equals(Boolean.class)) return 7;
		if (cls.equals(String.class)) return 8;
		if (cls.equals(Bundle.class)) return 9;
		// Uri is abstract, so a real value's class never equals Uri.class; instanceof matches
		// every subclass.
		if (value instanceof Uri) return 10;
		if (cls.equals(Bitmap.class)) return 11;
		if (cls.equals(Account.class)) return 12;
		if (cls.equals(Address.class)) return 13;
		if (cls.equals(Location.class)) return 14;
		if (cls.equals(byte[].class)) return 20;
		if (cls.equals(char[].class)) return 21;
		if (cls.equals(double[].class)) return 22;
		if (cls.equals(float[].class)) return 23;
		if (cls.equals(int[].class)) return 24;
		if (cls.equals(long[].class)) return 25;
		if (cls.equals(short[].class)) return 26;
		if (cls.equals(boolean[].class)) return 27;
		if (cls.equals(String[].class)) return 28;
		// A Parcelable array is typed by its first element; an empty array or an unknown first
		// element fails the later checks too and ends at -1.
		if (cls.equals(Parcelable[].class)) {
			Parcelable[] parcelables = (Parcelable[])value;
			if (parcelables.length > 0) {
				Parcelable first = parcelables[0];
				if (first instanceof Uri) return 29;
				if (first instanceof Bitmap) return 30;
				if (first instanceof Account) return 31;
				if (first instanceof Address) return 32;
				if (first instanceof Location) return 33;
			}
		}
		if (cls.equals(InternalRecordNdef[].class)) return 34;
		// Lists are typed by their first element only. An empty list falls through and yields -1.
		if (value instanceof ArrayList && !((ArrayList) value).isEmpty()) {
			ArrayList arrayList = (ArrayList)value;
			Object element = arrayList.get(0);
			if (element instanceof String) return 40;
			if (element instanceof Uri) return 41;
			if (element instanceof Bitmap) return 42;
			if (element instanceof Account) return 43;
			if (element instanceof Address) return 44;
			if (element instanceof Location) return 45;
		}
		return -1;
	}

	public static Object getElementValue(Bundle bundle, String key) {
		return bundle.get(key);
	}

	/**
	 * Copies the key set into an array so callers can walk the bundle's keys and read each one
	 * with getElementValue.
	 */
	public static String[] getElementsKeys(Bundle bundle) {
		Set<String> keySet = bundle.keySet();
		String[] keys = new String[keySet.size()];
		keySet.toArray(keys);
		return keys;
	}

	/**
	 * Returns the newest file in DCIM/Screenshots, and looks in Pictures/Screenshots only when the
	 * first folder yields nothing; an empty string means neither folder had a file.
	 */
	public static String getLastScreenshotLocation() {
		String result = "";
		File dcimScreenshots = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
				+ File.separator + "Screenshots");
		result = getLatestFile(dcimScreenshots);
		if (!result.isEmpty()) {
			return result;
		}
		File picturesScreenshots = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
				+ File.separator + "Screenshots");
		result = getLatestFile(picturesScreenshots);
		return result;
	}

	public static void hideContextMenu() {
		App activity = sActivity;
		if (activity != null) {
			activity.closeActionMode();
		}
	}

	/**
	 * Finishes and forgets the current floating action mode; the return value tells onBackPressed
	 * whether closing it used up the back press.
	 */
	public final boolean closeActionMode() {
		FloatingActionMode mode = actionMode;
		if (mode != null) {
			mode.finish();
			actionMode = null;
			return true;
		}
		return false;
	}

	/**
	 * A keyboard counts as connected only when the configuration reports a type that is neither
	 * undefined nor KEYBOARD_NOKEYS, so both QWERTY and 12-key yield true.
	 */
	public static boolean isHardKeyboardConnected() {
		Configuration config = sActivity.getResources().getConfiguration();
		int keyboardType = config.keyboard;
		boolean connected = true;
		if (keyboardType != Configuration.KEYBOARD_UNDEFINED) {
			if (keyboardType != Configuration.KEYBOARD_NOKEYS) {
				connected = true;
			} else {
				connected = false;
			}
		} else {
			connected = false;
		}
		return connected;
	}

	/**
	 * Accepts any orientation as long as an activity exists; the argument is not inspected.
	 */
	public static boolean isInterfaceOrientationSupported(int orientation) {
		return sActivity != null;
	}

	/**
	 * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, at most once
	 * every 30 seconds. Example: level 10 of scale 100 gives 0.10, at or below 0.11, so true;
	 * level 12 gives 0.12 and false. Before the first good reading, batteryLevel is 0 and the
	 * answer is true.
	 */
	public static boolean isLowBattery() {
		long currentTime = System.currentTimeMillis();
		Context activity = sActivity;
		if (activity != null) {
			long lastCheckTime = lastBatteryCheckTime;
			if (lastCheckTime == 0L || currentTime - lastCheckTime >= 30000L) {
				Intent batteryIntent = activity.registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				if (batteryIntent != null) {
					int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					if (level >= 0 && scale >= 0) {
						batteryLevel = (float)level / scale;
						lastBatteryCheckTime = currentTime;
					}
				}
			}
		}
		return batteryLevel <= 0.11F;
	}

	public static void onDownloadComplete(long downloadId) {
		NativeDownloadTaskComplete(downloadId);
	}

	public static void onMultimediaContentChanged(int contentType) {
		NativeOnMultimediaContentChanged(contentType);
	}

	/**
	 * FLAG_KEEP_SCREEN_ON holds only while this window is visible; passing false removes it again.
	 */
	public static void keepScreenOn(boolean keepOn) {
		Window window;
		if (keepOn) {
			window = sActivity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window = sActivity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Picks the most recently modified entry, directories included. On equal times the
	 * earlier-listed entry wins, because only a strictly newer time replaces it. A missing
	 * directory, one whose listFiles returns null, and an empty one all give an empty string.
	 */
	public static String getLatestFile(File directory) {
		if (!directory.exists()) {
			return "";
		}
		File[] files = directory.listFiles();
		if (files == null || files.length == 0) {
			return "";
		}
		File latest = files[0];
		for (int i = 1; i < files.length; i++) {
			long latestTime = latest.lastModified();
			File current = files[i];
			long currentTime = current.lastModified();
			if (latestTime < currentTime) {
				latest = current;
			}
		}
		return latest.getAbsolutePath();
	}

	/**
	 * Enabling registers a fresh listener and acquires a PROXIMITY_SCREEN_OFF_WAKE_LOCK, which
	 * lets the system turn the screen off while something is near. With no proximity sensor,
	 * enabling returns with nothing set up. Disabling returns early when no sensor was stored;
	 * otherwise it unregisters, releases a held lock and clears all three statics so a later
	 * enable starts over.
	 */
	public static void makeProximitySensorActive(boolean enable) {
		if (enable) {
			App activity = sActivity;
			SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (proximitySensor == null) {
				return;
			}
			proximityListener = new ProximitySensorListener();
			sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			PowerManager powerManager = (PowerManager)sActivity.getSystemService(Context.POWER_SERVICE);
			proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityWakeLock:");
			if (!proximityWakeLock.isHeld()) {
				proximityWakeLock.acquire();
			}
		} else {
			if (proximitySensor == null) {
				return;
			}
			SensorManager sensorManager = (SensorManager)sActivity.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(proximityListener, proximitySensor);
			if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
			}
			proximitySensor = null;
			proximityWakeLock = null;
			proximityListener = null;
		}
	}

	/**
	 * Prefers an app string resource named androidResName and falls back to the native string
	 * entry jniResName only when no such resource exists.
	 */
	public static String getLocalizedString(String androidResName, String jniResName) {
		String localized = lookupStringResource(androidResName);
		if (localized == null) {
			localized = Utils.NativeLoadString(jniResName);
		}
		return localized;
	}

	/**
	 * Hands the intent to VideoCalls.processAnswerIntent through reflection; any failure,
	 * including a method that cannot be found, is printed and otherwise ignored.
	 */
	public static void dispatchVideoCallIntent(Intent intent) {
		try {
			java.lang.Class cls = VideoCalls.class;
			java.lang.reflect.Method method = cls.getDeclaredMethod("processAnswerIntent", Intent.class);
			method.invoke(null, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only setting 0 is handled. Both the app_package/app_uid extras and EXTRA_APP_PACKAGE are
	 * set, so the notification settings screen finds the package whichever key it reads.
	 */
	public static void openSystemSetting(int setting) {
		if (setting == 0) {  // NOTIFICATIONS
			Intent intent = new Intent();
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", sActivity.getPackageName());
			intent.putExtra("app_uid", sActivity.getApplicationInfo().uid);
			intent.putExtra("android.provider.extra.APP_PACKAGE", sActivity.getPackageName());
			sActivity.startActivity(intent);
		}
	}

	/**
	 * Opens href with ACTION_DIAL for tel and ACTION_VIEW otherwise, after
	 * ExFileProvider.resolveUri turns it into a Uri, and registers callbackId so onActivityResult
	 * can report the result code. Returns false when there is no activity or the start throws.
	 */
	public static boolean openURLWithType(String href, String scheme, long callbackId) {
		if (sActivity != null) {
			Intent intent = new Intent();
			int lastDot;
			android.net.Uri uri;
			android.webkit.MimeTypeMap mimeTypeMap;
			String extension;
			String mimeType;
			if (scheme.equalsIgnoreCase("tel")) {
				intent.setAction(Intent.ACTION_DIAL);
			} else {
				intent.setAction(Intent.ACTION_VIEW);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			uri = ExFileProvider.resolveUri(sActivity, href);
			if (scheme.equalsIgnoreCase("file")) {
				// Only text after a dot that is not the first character counts as an extension.
				lastDot = href.lastIndexOf('.');
				if (lastDot > 0) {
					// Example: a path ending in Report.PDF yields pdf and the type
					// application/pdf. An extension MimeTypeMap does not know gives a null type,
					// so only the data is effectively set.
					extension = href.substring(lastDot + 1).toLowerCase();
					mimeTypeMap = android.webkit.MimeTypeMap.getSingleton();
					mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
					intent.setDataAndType(uri, mimeType);
				} else {
					intent.setData(uri);
				}
			} else {
				intent.setData(uri);
			}
			try {
				// The slot is written before the launch, and the index advances only after the
				// launch succeeds, so the result for code 1000 + index finds its callback.
				// Example: index 99 launches with 1099 and wraps the index to 0.
				App activity = sActivity;
				long[] callbacks = activity.pendingActivityCallbacks;
				int index = activity.activityResultIndex;
				callbacks[index] = callbackId;
				activity.startActivityForResult(intent, index + 1000);
				App current = sActivity;
				current.activityResultIndex = (current.activityResultIndex + 1) % current.pendingActivityCallbacks.length;
				return true;
			} catch (Throwable e) {
				System.out.println("Activity not found: " + pendingIntent);
				System.out.println("error: " + e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Single-pick result. A null Uri means the picker was dismissed and closes the native session
	 * with 1. Otherwise the Uri goes through ExFileProvider.toExternalUri and normalizeScheme,
	 * which lower-cases the scheme, is added, and the close reports 0.
	 */
	public static void onVisualPickerResult(Uri imageUri) {
		if (imageUri != null) {
			Uri externalUri = ExFileProvider.toExternalUri(imageUri);
			Uri normalizedUri = externalUri.normalizeScheme();
			String path = normalizedUri.toString();
			App.NativeVisualPickerAddPickedFile(visualPickerCallbackId, path);
			App.NativeVisualPickerOnClose(visualPickerCallbackId, 0);
		} else {
			App.NativeVisualPickerOnClose(visualPickerCallbackId, 1);
		}
	}

	/**
	 * Requests the audio-library permission under code 12361, using the permission_request_audio
	 * resource text before the native string; showRationale is false, so no dialog of its own is
	 * shown.
	 */
	public static boolean requestAudioLibraryPermission(long callbackId) {
		String resourceName = "permission_request_audio";

		String message = lookupStringResource(resourceName);
		if (message == null) {
			message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_MUSIC_LIBRARY");
		}
		return requestPermissionsWithRationale(callbackId, audioLibraryPermissions, message, 12361, false, null);
	}

	/**
	 * API 29 asks for background and foreground location together under 12349. From API 30
	 * background location must be asked for after foreground is granted. If foreground is already
	 * granted, it asks for background alone under 12350. Otherwise the foreground request goes out
	 * and backgroundLocationPending is set, so onRequestPermissionsResult chains the 12350 request
	 * once 12349 comes back fully granted. Below API 29 only foreground is requested.
	 */
	public static boolean requestBackgroundGeolocationPermission(long callbackId) {
		boolean hasBackground;

		if (Build.VERSION.SDK_INT == 29) {
			String[] permissionsWithBg = new String[]{
				"android.permission.ACCESS_BACKGROUND_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION"
			};
			String msg = getLocalizedString("permission_request_background_geolocation", "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION");
			return requestPermissionsWithRationale(callbackId, permissionsWithBg, msg, 12349, false, null);
		}

		hasBackground = requestGeolocationPermission(callbackId);

		if (Build.VERSION.SDK_INT >= 30) {
			if (hasBackground) {
				String[] permissionsWithBg = new String[]{
					"android.permission.ACCESS_BACKGROUND_LOCATION"
				};
				String msg = getLocalizedString("permission_request_background_geolocation", "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION");
				return requestPermissionsWithRationale(callbackId, permissionsWithBg, msg, 12350, false, null);
			}
			backgroundLocationPending = true;
		}
		return hasBackground;
	}

	/**
	 * Runtime Bluetooth connect and scan permissions exist only from API 31; earlier releases get
	 * true at once.
	 */
	public static boolean requestBluetoothPrintersPermission(long callbackId) {
		if (Build.VERSION.SDK_INT >= 31) {
			String[] permissions = new String[]{
				"android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN"
			};
			String message = getLocalizedString("permission_request_bluetooth_printers", "IDS_PERMISSION_REQUEST_BLUETOOTH_PRINTERS");
			return requestPermissionsWithRationale(callbackId, permissions, message, 12360, false, null);
		}
		return true;
	}

	/**
	 * Like the other request helpers, a true return is the whole answer because everything is
	 * already granted; a false return means NativeOnPermission will later report to callbackId.
	 */
	public static boolean requestCalendarPermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.READ_CALENDAR",
			"android.permission.WRITE_CALENDAR",
			"android.permission.GET_ACCOUNTS"
		};
		String msg = getLocalizedString("permission_request_calendar", "IDS_PERMISSION_REQUEST_CALENDAR");
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12347, false, null);
	}

	public static boolean requestCameraPermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.CAMERA"
		};
		String msg = getLocalizedString("permission_request_camera", "IDS_PERMISSION_REQUEST_CAMERA");
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12345, false, null);
	}

	public static boolean requestContactsPermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.READ_CONTACTS",
			"android.permission.WRITE_CONTACTS",
			"android.permission.GET_ACCOUNTS"
		};
		String msg = getLocalizedString("permission_request_contacts", "IDS_PERMISSION_REQUEST_CONTACTS");
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12348, false, null);
	}

	/**
	 * With showRationale true, the dialog of this class appears even when CALL_PHONE is granted,
	 * until prefs.dat remembers the permission from a grant reported to
	 * onRequestPermissionsResult.
	 */
	public static boolean requestDialNumberPermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.CALL_PHONE"
		};
		String msg = lookupStringResource("permission_request_phone");
		if (msg == null) {
			msg = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_CALL_PHONE");
		}
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12352, true, null);
	}

	/**
	 * On API 30 and above, returns true only when All files access is already granted, and
	 * NativeOnPermission is called then too. onActivityResult answers request code 9500 by
	 * matching it in pendingPermissionRequests and re-reading isExternalStorageManager.
	 */
	public static boolean requestExternalStoragePermission(long callbackId) {
		boolean granted = true;

		if (Build.VERSION.SDK_INT < 30) {
			// Android < 30: use standard permission request
			String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE");
			return requestPermissionsWithRationale(callbackId, storagePermissions, message, 12351, false, null);
		}

		// Android >= 30: check MANAGE_EXTERNAL_STORAGE
		if (Environment.isExternalStorageManager()) {
			// Already have "All files access"
			storagePermissionGranted = true;
			NativeOnPermission(callbackId, true);
			return granted;
		}

		if (!storagePermissionGranted) {
			// Access was refused before: report it without asking again
			NativeOnPermission(callbackId, false);
			return false;
		}

		// Request "All files access" through dialog
		sActivity.runOnUiThread(new ExternalStoragePermissionDialog(callbackId));
		return false;
	}

	/**
	 * Shares request code 12349 with the API 29 background request; onRequestPermissionsResult
	 * looks for this code when chaining the background step.
	 */
	public static boolean requestGeolocationPermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"
		};
		String msg = getLocalizedString("permission_request_geolocation", "IDS_PERMISSION_REQUEST_GEOLOCATION");
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12349, false, null);
	}

	/**
	 * The call-log resource decides the code: with it, the three permissions go out under 12359,
	 * the same code requestReadCallLogPermission uses; without it the same set goes out under
	 * 12353 with native text.
	 */
	public static boolean requestHandlePhoneCallsPermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.READ_CALL_LOG",
			"android.permission.PROCESS_OUTGOING_CALLS",
			"android.permission.READ_PHONE_STATE"
		};
		String msg = lookupStringResource("permission_request_call_log");
		if (msg != null) {
			return requestPermissionsWithRationale(callbackId, permissions, msg, 12359, true, null);
		}
		msg = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_HANDLE_PHONE_CALLS");
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12353, true, null);
	}

	public static boolean requestMicrophonePermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.RECORD_AUDIO"
		};
		String msg = getLocalizedString("permission_request_microphone", "IDS_PERMISSION_REQUEST_MICROPHONE");
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12346, false, null);
	}

	/**
	 * When BluetoothScanner.isMiui() is true and either app-op check (10020 or 10021) fails, a
	 * notice is posted to the UI thread unless the MiuiHelper preference SettingsShown is already
	 * true. READ_PHONE_NUMBERS is then requested under 12363 on API 31+, and earlier releases
	 * return true.
	 */
	public static boolean requestPhoneNumbersPermission(long callbackId) {
		if (BluetoothScanner.isMiui()) {
			Context context = sActivity;
			boolean showWhenLocked = BluetoothScanner.checkOpPermission(context, 10020);
			boolean lockScreen = BluetoothScanner.checkOpPermission(context, 10021);
			if (!showWhenLocked || !lockScreen) {
				SharedPreferences miuiPrefs = context.getSharedPreferences("MiuiHelper", 0);
				boolean settingsShown = miuiPrefs.getBoolean("SettingsShown", false);
				if (!settingsShown) {
					Activity activity = sActivity;
					String miuiMsg = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_MIUI_SHOW_WHEN_LOCK");
					activity.runOnUiThread(new SetBitmapTask(activity, 11, miuiMsg));
				}
			}
		}

		if (Build.VERSION.SDK_INT >= 31) {
			String[] permissions = new String[]{
				"android.permission.READ_PHONE_NUMBERS"
			};
			String msg = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_PHONE_NUMBERS");
			return requestPermissionsWithRationale(callbackId, permissions, msg, 12363, false, null);
		}
		return true;
	}

	/**
	 * POST_NOTIFICATIONS is a runtime permission only from API 33; earlier releases return true
	 * without asking.
	 */
	public static boolean requestPostNotificationPermission(long callbackId) {
		if (Build.VERSION.SDK_INT >= 33) {
			String resourceName = "permission_post_notifications";
			String message = lookupStringResource(resourceName);
			if (message == null) {
				message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_POST_NOTIFICATIONS");
			}
			String[] permissions = new String[]{"android.permission.POST_NOTIFICATIONS"};
			return requestPermissionsWithRationale(callbackId, permissions, message, 12362, false, null);
		}
		return true;
	}

	/**
	 * With the call-log resource present, this asks for the wider call-handling set under 12359,
	 * matching requestHandlePhoneCallsPermission; without it only READ_CALL_LOG is asked for,
	 * under 12354.
	 */
	public static boolean requestReadCallLogPermission(long callbackId) {
		String[] callLogPermissions = new String[]{
			"android.permission.READ_CALL_LOG"
		};
		String msg = lookupStringResource("permission_request_call_log");
		if (msg != null) {
			String[] callPermissions = new String[]{
				"android.permission.READ_CALL_LOG",
				"android.permission.PROCESS_OUTGOING_CALLS",
				"android.permission.READ_PHONE_STATE"
			};
			return requestPermissionsWithRationale(callbackId, callPermissions, msg, 12359, true, null);
		}
		msg = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_CALL_LOG");
		return requestPermissionsWithRationale(callbackId, callLogPermissions, msg, 12354, true, null);
	}

	/**
	 * When the shared SMS resource exists, the request widens to send, receive and read together
	 * under 12358 through requestSmsPermissions; otherwise only READ_SMS is asked for, under
	 * 12357.
	 */
	public static boolean requestReadSMSLogPermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.READ_SMS"
		};
		String smsMsg = lookupStringResource("permission_request_sms");
		if (smsMsg != null) {
			return requestSmsPermissions(callbackId, smsMsg);
		}
		String msg = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_SMS_LOG");
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12357, true, null);
	}

	/**
	 * Same rule as requestReadSMSLogPermission, with 12356 for the single-permission case.
	 */
	public static boolean requestReceiveSMSPermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.RECEIVE_SMS"
		};
		String smsMsg = lookupStringResource("permission_request_sms");
		if (smsMsg != null) {
			return requestSmsPermissions(callbackId, smsMsg);
		}
		String msg = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_RECEIVE_SMS");
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12356, true, null);
	}

	public static boolean requestSendSMSPermission(long callbackId) {
		String[] permissions = new String[]{
			"android.permission.SEND_SMS"
		};
		String smsMsg = lookupStringResource("permission_request_sms");
		if (smsMsg != null) {
			return requestSmsPermissions(callbackId, smsMsg);
		}
		String msg = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_SEND_SMS");
		return requestPermissionsWithRationale(callbackId, permissions, msg, 12355, true, null);
	}

	/**
	 * Multi-pick result. Each Uri is converted with ExFileProvider.toExternalUri and normalized
	 * before being added to the native picker session, then close reports 0; a null or empty list
	 * closes with 1, as the single picker does on cancel.
	 */
	public static void onMultiplePickerResult(List uriList) {
		if (uriList != null && !uriList.isEmpty()) {
			Iterator it = uriList.iterator();
			while (it.hasNext()) {
				Uri imageUri = (Uri) it.next();
				Uri externalUri = ExFileProvider.toExternalUri(imageUri);
				Uri normalizedUri = externalUri.normalizeScheme();
				NativeVisualPickerAddPickedFile(visualPickerCallbackId, normalizedUri.toString());
			}
			NativeVisualPickerOnClose(visualPickerCallbackId, 0);
		} else {
			NativeVisualPickerOnClose(visualPickerCallbackId, 1);
		}
	}

	public static void setInterfaceOrientation(int orientation) {
		if (isInterfaceOrientationSupported(orientation)) {
			sActivity.setRequestedOrientation(orientation);
		}
	}

	/**
	 * Light status-bar icons need API 23, so older releases keep the default look;
	 * WindowInsetsControllerCompat sets the appearance on the decor view.
	 */
	public static void setStatusBarStyle(boolean lightStatusBar) {
		App activity = sActivity;
		if (activity == null) {
			return;
		}

		if (Build.VERSION.SDK_INT < 23) {
			return;
		}

		Window window = activity.getWindow();
		new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(lightStatusBar);
	}

	public static boolean shareData(String[] dataValues, boolean[] isTextFlags, String mimeType, String title) {
		if (sActivity != null) {
			Intent intent = new Intent();
			ArrayList<String> textList = new ArrayList<>();
			ArrayList streamList = new ArrayList();
			ArrayList extensionList = new ArrayList();
			for (int i = 0; i < dataValues.length; i++) {
				if (isTextFlags[i]) {
					textList.add(dataValues[i]);
				} else {
					try {
						String dataValue = dataValues[i];
						// a file that can't be shared gives no type either
						Uri uri = ExFileProvider.resolveUri(sActivity, dataValue);
						int lastDot = dataValue.lastIndexOf('.');
						if (lastDot > 0) {
							String extension = dataValue.substring(lastDot + 1).toLowerCase();
							extensionList.add(extension);
						}
						streamList.add(uri);
					} catch (Exception e) {
					}
				}
			}
			String action;
			if (textList.size() > 1) {
				intent.putStringArrayListExtra(Intent.EXTRA_TEXT, textList);
			} else if (textList.size() == 1) {
				intent.putExtra(Intent.EXTRA_TEXT, textList.get(0));
			}
			if (streamList.size() > 1) {
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streamList);
			} else if (streamList.size() == 1) {
				intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) streamList.get(0));
			}
			if (mimeType.trim().isEmpty()) {
				if (!extensionList.isEmpty()) {
					String mainType = null;
					String subType = null;
					Iterator iterator = extensionList.iterator();
					while (iterator.hasNext()) {
						String extension = (String) iterator.next();
						MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
						String thisMime = mimeTypeMap.getMimeTypeFromExtension(extension);
						// An extension of no known type stands for any type.
						if (thisMime == null) {
							thisMime = "*/*";
						}
						String[] parts = thisMime.split("/");
						if (mainType == null) {
							mainType = parts[0];
						} else if (mainType.compareTo(parts[0]) != 0) {
							mainType = "*";
						}
						if (subType == null) {
							subType = parts[1];
						} else if (subType.compareTo(parts[1]) != 0) {
							subType = "*";
						}
					}
					mimeType = mainType + "/" + subType;
				} else if (!textList.isEmpty()) {
					mimeType = "text/plain";
				} else {
					mimeType = "*/*";
				}
			}
			if (textList.size() <= 1 && streamList.size() <= 1) {
				action = Intent.ACTION_SEND;
			} else {
				action = Intent.ACTION_SEND_MULTIPLE;
			}
			intent.setAction(action);
			// grant read and write access to the shared URIs
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.setType(mimeType);
			try {
				Intent chooser;
				// An empty title lets the chooser use the system's default heading.
				if (title.isEmpty()) {
					chooser = Intent.createChooser(intent, null);
				} else {
					chooser = Intent.createChooser(intent, title);
				}
				// The grant flags are also set on the chooser intent, which is the intent actually
				// started.
				chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				sActivity.startActivity(chooser);
			} catch (ActivityNotFoundException e) {
				System.out.println("Activity not found: " + e);
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Installs the engine's root view. It cancels any animation still running on the old root,
	 * marks the new one as contentRoot, routes window insets through InsetsListener, reports the
	 * current active state to native and posts a status-bar style update. Passing null only clears
	 * contentView, so the previous view stays on screen.
	 */
	public static void show(IView newContentView) {
		App activity = sActivity;
		ViewGroup viewGroup = (ViewGroup) newContentView;
		View currentView = activity.contentView;
		if (currentView != null) {
			Animation anim = currentView.getAnimation();
			if (anim != null) {
				anim.cancel();
			}
		}
		activity.contentView = viewGroup;
		if (viewGroup != null) {
			((UIView) viewGroup).contentRoot = true;
			ViewCompat.setOnApplyWindowInsetsListener(viewGroup, new InsetsListener(activity));
			activity.setContentView(activity.contentView);
			NativeApplicationStateChanged(activity.active);
			sActivity.runOnUiThread(new StatusBarStyleRunnable());
		}
	}

	/**
	 * The callback id sits in a static that the result handlers read, so a second call before the
	 * first picker closes replaces it. isImage picks the multi-select launcher, otherwise the
	 * single-select one; the default request covers images and videos.
	 */
	public static void showImageAndVideoPicker(long callbackId, boolean isImage) {
		visualPickerCallbackId = callbackId;
		PickVisualMediaRequest request = new PickVisualMediaRequest();
		if (isImage) {
			sActivity.visualPickerLauncher.launch(request);
		} else {
			sActivity.filePickerLauncher.launch(request);
		}
	}

	/**
	 * Clears the previous result, then starts the intent under request code 2000. With wait, it
	 * returns the result code that onActivityResult stores; without wait, a successful start
	 * returns 1. Returns 0 with no activity or when the start failed.
	 */
	public static int startDeviceApplication(Intent intent, boolean wait) {
		int result = 0;
		activityResultCode = 0;
		activityResultData = null;
		activityResultExtras = null;
		if (sActivity != null) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (startActivityForResultInternal(intent, wait, 2000)) {
				result = activityResultCode;
			}
		}
		return result;
	}

	/**
	 * Starts the intent on the UI thread without waiting, handing the token to
	 * StartApplicationTask; nothing happens without an activity.
	 */
	public static void startDeviceApplicationAsync(Intent intent, long token) {
		Activity activity = sActivity;
		if (activity != null) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.runOnUiThread(new StartApplicationTask(intent, token));
		}
	}

	public final void addLifecycleListener(LifecycleListener listener) {
		lifecycleListeners.add(listener);
	}

	/**
	 * Builds the view shown before the engine's content: the splash image Utils.chooseSplash picks
	 * for the window size, or a black text view when it returns null. Both are padded by the
	 * system-bar insets so they are not drawn under the bars EdgeToEdge leaves over the content.
	 * If the asset cannot be decoded, the bitmap stays null and the view has no image.
	 */
	public final View createSplashView() {
		Window window = this.getWindow();
		View decorView = window.getDecorView();
		WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
		Insets types;
		if (insets != null) {
			types = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		} else {
			types = Insets.NONE;
		}
		Rect bounds = WindowBoundsProvider.instance.computeMetrics(this).getBounds();
		int width = bounds.width();
		int height = bounds.height();
		String splashFile = Utils.chooseSplash(width, height);
		int bottom = types.bottom;
		int right = types.right;
		int top = types.top;
		int left = types.left;
		if (splashFile != null) {
			UIView view = (UIView) UIView.create(0L);
			InputStream stream = null;
			Bitmap bitmap = null;
			try {
				stream = this.getAssets().open(splashFile);
				bitmap = BitmapFactory.decodeStream(stream);
			} catch (Exception e) {
			} finally {
				Utils.closeQuietly(stream);
			}
			view.setContentImage(bitmap);
			view.contentMode = 13;
			view.setPadding(left, top, right, bottom);
			return view;
		}
		TextView text = new TextView(this);
		text.setText("There is no logo image.");
		text.setBackgroundColor(Color.BLACK);
		text.setTextColor(Color.WHITE);
		text.setPadding(left, top, right, bottom);
		return text;
	}

	/**
	 * Lets the framework try first. Events with the flag bit tested here keep the framework's
	 * answer and never reach native. An ACTION_UP whose ACTION_DOWN was handled counts as handled
	 * too, so native never sees half of a pair, and other actions count as handled. Anything left
	 * unhandled goes to NativeOnKeyEvent, whose errors are swallowed.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		boolean handled = super.dispatchKeyEvent(event);
		if ((event.getFlags() & 0x40000000) != 0)
			return handled;
		if (action == KeyEvent.ACTION_DOWN) {
			this.keyDownHandled = handled;
		} else if (action == KeyEvent.ACTION_UP) {
			if (this.keyDownHandled) {
				this.keyDownHandled = false;
				handled = true;
			}
		} else {
			handled = true;
		}
		if (!handled) {
			try {
				NativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getMetaState(), event.getUnicodeChar());
			} catch (Throwable e) {
			}
		}
		return handled;
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * Replaces any current floating action mode with one anchored to view. Window.isDestroyed is
	 * looked up by reflection, and any failure counts as not destroyed. If the callback's
	 * onCreateActionMode declines, null is returned and no popup is built. Otherwise the popup,
	 * its item listener and a WindowLayoutHelper with keyboard, menu and dialog flags cleared are
	 * wired to the mode, which is invalidated while the pre-draw listener starts tracking the
	 * view.
	 */
	public final FloatingActionMode startCustomActionMode(View view, android.view.ActionMode.Callback callback) {
		ActionModeCallback wrapper = new ActionModeCallback(this, callback);
		Window window = this.getWindow();
		boolean isDestroyed = false;
		try {
			Method isDestroyedMethod = Window.class.getMethod("isDestroyed");
			isDestroyed = (Boolean) isDestroyedMethod.invoke(window);
		} catch (Throwable t) {
		}
		FloatingActionMode previousMode = this.actionMode;
		if (previousMode != null) {
			previousMode.finish();
		}
		this.clearActionMode();
		FloatingActionMode mode = new FloatingActionMode(this, wrapper, view);
		this.actionModeView = view;
		this.preDrawListener = new ViewLocationWatcher(mode);
		android.view.Menu menu = mode.menu;
		if (wrapper.callback.onCreateActionMode(mode, menu)) {
			this.actionMode = mode;
			ActionMenuPopup popup = new ActionMenuPopup(this, window, this.contentView);
			this.actionMenuPopup = popup;
			FloatingActionMode currentMode = this.actionMode;
			popup.menu = currentMode.menu;
			popup.itemClickListener = new MenuItemClickListener(currentMode);
			currentMode.floatingToolbar = popup;
			WindowLayoutHelper visibilityHelper = new WindowLayoutHelper(popup);
			currentMode.state = visibilityHelper;
			visibilityHelper.keyboardShown = false;
			visibilityHelper.menuOpen = false;
			visibilityHelper.dialogOpen = false;
			visibilityHelper.enabled = true;
			visibilityHelper.pending = true;
			currentMode.invalidate();
			this.actionModeView.getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
		} else {
			mode = null;
		}
		// The window callback hears of the mode only when one was created and the window is alive;
		// a callback without onActionModeStarted throws AbstractMethodError, which is ignored.
		if (mode != null && window.getCallback() != null && !isDestroyed) {
			try {
				window.getCallback().onActionModeStarted(mode);
			} catch (AbstractMethodError e) {
			}
		}
		return mode;
	}

	/**
	 * Routes results by request code: 1000 to 1099 go to openURLWithType callbacks, 10000 to 10099
	 * to full-result callbacks, and then fixed codes cover storage access, waiting starts,
	 * biometrics, login, pickers and screen capture. Results that are not returned early are also
	 * offered to an in-app purchase manager class loaded by name. Unless it claims them, pauseGate
	 * is signaled, releasing a thread waiting in startActivityForResultInternal.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If this native call throws, the result is dropped before any routing and the gate is not
		// signaled.
		try {
			PushNotificationService.NativeFake();
		} catch (Throwable e) {
			return;
		}
		if (requestCode >= 1000) {
			long[] callbacks = this.pendingActivityCallbacks;
			// Example: request code 1042 reads slot 42; 2000 is outside 1000 to 1099 and falls
			// through to the fixed codes.
			if (requestCode < callbacks.length + 1000) {
				NativeSetProcessResult(callbacks[requestCode - 1000], resultCode);
				return;
			}
		}
		if (requestCode >= 10000) {
			long[] callbacks = this.pendingResultCallbacks;
			if (requestCode < callbacks.length + 10000) {
				if (data != null) {
					NativeOnActivityResult(callbacks[requestCode - 10000],
						true, resultCode, data.getDataString(), data.getType(),
						data.getPackage(), data.getExtras(), data.getClipData());
				} else {
					NativeOnActivityResult(callbacks[requestCode - 10000],
						true, resultCode, null, null, null, null, null);
				}
				return;
			}
		}
		// Every queued entry with code 9500 is answered with the current All files access state
		// and removed.
		if (requestCode == 9500) {
			if (Build.VERSION.SDK_INT >= 30) {
				Iterator iterator = pendingPermissionRequests.iterator();
				while (iterator.hasNext()) {
					TimedSource source = (TimedSource) iterator.next();
					if (requestCode == source.getPriority()) {
						boolean granted = Environment.isExternalStorageManager();
						storagePermissionGranted = granted;
						NativeOnPermission(source.getTimestamp(), storagePermissionGranted);
						iterator.remove();
					}
				}
			}
		} else if (requestCode == 2000) {
			// Stored for startDeviceApplication; data and extras keep the null values it set when
			// no data came back.
			activityResultCode = resultCode;
			if (data != null) {
				activityResultData = data.getDataString();
				activityResultExtras = data.getExtras();
			}
		} else if (requestCode == 3000) {
			// the Bluetooth answer only releases the thread that waits below
		} else if (requestCode == 6000) {
			// The pending biometric callback is taken and cleared before it is called, so it runs
			// at most once; RESULT_OK maps to 0 and anything else to 1.
			BiometricCallback callback = Biometrics.pendingCallback;
			Biometrics.pendingCallback = null;
			if (callback != null) {
				callback.onResult(resultCode == RESULT_OK ? 0 : 1, null);
			}
		} else if (requestCode == 5000) {
			if (data != null) {
				try {
					// The login handler is reached by reflection; a result without data is not
					// passed on.
					java.lang.Class cls = OAuth2LoginImpl.class;
					java.lang.reflect.Method method = cls.getMethod("onLoginResult", int.class, Intent.class);
					method.invoke(null, resultCode, data);
				} catch (Throwable e) {
				}
			}
		} else if (requestCode != 7000 && requestCode != 8000) {
			if (requestCode == 9000) {
				// Kept in statics for later pickup.
				screenCaptureResultCode = resultCode;
				screenCaptureData = data;
			} else if (requestCode == 15002) {
				System.out.println("requestCode == 15002, resultCode = " + resultCode);
			}
		} else {
			// FilePicker.pickerMode becomes 0 only when at least one file or directory came back.
			// deliverResult runs either way.
			if (resultCode == RESULT_OK) {
				if (requestCode != 7000) {
					if (requestCode == 8000) {
						Uri uri = data.getData();
						if (uri != null) {
							FilePicker.NativeSetPickedDirectory(FilePicker.pendingCallback, uri.toString());
							FilePicker.pickerMode = 0;
						}
					}
				} else {
					ClipData clip = data.getClipData();
					Uri uri;
					if (clip != null) {
						for (int i = 0; i < clip.getItemCount(); ++i) {
							uri = ExFileProvider.toExternalUri(clip.getItemAt(i).getUri());
							uri = uri.normalizeScheme();
							FilePicker.NativeAddPickedFile(FilePicker.pendingCallback, uri.toString());
						}
						FilePicker.pickerMode = 0;
					} else {
						uri = data.getData();
						if (uri != null) {
							uri = ExFileProvider.toExternalUri(uri);
							uri = uri.normalizeScheme();
							FilePicker.NativeAddPickedFile(FilePicker.pendingCallback, uri.toString());
							FilePicker.pickerMode = 0;
						}
					}
				}
			}
			FilePicker.deliverResult(FilePicker.pickerMode);
		}

		// A true answer from the purchase manager means it consumed the result and the gate is
		// left unsignaled; if the class is absent or any error occurs, the method goes on to
		// signal.
		try {
			java.lang.Class cls = Class.forName("com.e1c.mobile.inappbilling.huawei.InAppPurchaseManagerImpl");
			java.lang.reflect.Method method = cls.getDeclaredMethod("onActivityResult", int.class, Intent.class);
			Object handled = method.invoke(cls, requestCode, data);
			if ((Boolean) handled) {
				return;
			}
		} catch (Throwable e) {
		}
		pauseGate.signal();
	}

	/**
	 * Back first closes a floating action mode. Only when none was open and engine content exists
	 * does it go to native; super.onBackPressed is never called, so back does not finish the
	 * activity here.
	 */
	@Override
	public final void onBackPressed() {
		if (!this.closeActionMode()) {
			if (this.contentView != null) {
				NativeOnBack();
			}
		}

	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Before the engine's content exists, the splash is rebuilt so it matches the new size and
		// insets.
		if (this.contentView == null) {
			View splash = this.createSplashView();
			this.setContentView(splash);
		}
		if (this.orientation != newConfig.orientation) {
			Iterator iterator = lifecycleListeners.iterator();
			while (iterator.hasNext()) {
				LifecycleListener listener = (LifecycleListener) iterator.next();
				listener.onRotate();
			}
			this.orientation = newConfig.orientation;
		}
		// locale is first set in onCreate; a change updates it and then calls
		// NativeOnLocaleChanged.
		Locale currentLocale = this.locale;
		if (currentLocale != null && !currentLocale.equals(newConfig.locale)) {
			this.locale = newConfig.locale;
			NativeOnLocaleChanged();
		}
	}

	/**
	 * Window setup runs before super.onCreate: edge-to-edge drawing, status-bar background flags
	 * and colour below API 23, and ConfigFlags.mode forced to 1 on newer releases.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		Window window = this.getWindow();
		if (Build.VERSION.SDK_INT < 23) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Integer.MIN_VALUE);
		} else {
			if (ConfigFlags.mode != 1) {
				ConfigFlags.mode = 1;
				synchronized (ConfigFlags.lock) {
					Iterator iterator = ConfigFlags.delegates.iterator();

					while (iterator.hasNext()) {
						WeakReference reference = (WeakReference) iterator.next();
						// a still registered instance cannot be handled here
						if (reference.get() != null) {
							throw new ClassCastException();
						}
					}
				}
			}
		}
		if (Build.VERSION.SDK_INT >= 29) {
			EdgeToEdgeCompat.configureWindow(window);
		}
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		Starter.processIntent(intent);
		Configuration config = this.getResources().getConfiguration();
		this.orientation = config.orientation;
		this.locale = config.locale;
		// The first instance takes sActivity, shows the splash and starts the loader thread. A
		// later instance takes over: it replaces the old window's content with an empty View so
		// the engine's root loses its parent and can be attached here, clears the old contentView,
		// moves the listeners and finishes the old instance. The old instance's onDestroy then
		// sees sActivity pointing here and skips shared teardown and System.exit.
		App previous = sActivity;
		if (previous == null) {
			sActivity = this;
			View splash = this.createSplashView();
			this.setContentView(splash);
			(new Thread(this)).start();
		} else {
			previous.setContentView(new View(previous));
			ViewGroup existingView = previous.contentView;
			this.contentView = existingView;
			// the previous instance no longer reports the application's state
			previous.contentView = null;
			sActivity = this;
			// With engine content already running, the intent is handled at once; without it, the
			// splash is shown here.
			if (existingView != null) {
				this.setContentView(existingView);
				PushNotificationService.processIntent(this.getIntent());
				dispatchVideoCallIntent(this.getIntent());
				Starter.launch(false);
			} else {
				View splash = this.createSplashView();
				this.setContentView(splash);
			}
			// A copy of the previous instance's listeners, which the loop moves to this one.
			Iterator iterator = new ArrayList(previous.lifecycleListeners).iterator();
			while (iterator.hasNext()) {
				LifecycleListener listener = (LifecycleListener) iterator.next();
				previous.removeLifecycleListener(listener);
				this.addLifecycleListener(listener);
			}
			previous.finish();
		}
		this.orientationListener = new DeviceOrientationListener(this, this);

		ContentResolver resolver = this.getContentResolver();
		resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this.rotationObserver);
		// the lock as it is at the start; the observer follows its changes
		this.rotationObserver.onChange(false);
		resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.videoObserver);
		resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this.videoObserver);
		resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, this.audioObserver);
		// The statistics object is created once per process, since the static survives instance
		// handover; if the class is absent or its constructor fails, the field stays null and the
		// next onCreate tries again.
		if (sStatisticsAppMetricaObject == null) {
			try {
				Class statisticsClass = Class.forName("com.e1c.mobile.statistics.StatisticsAppMetrica");
				Constructor ctor = statisticsClass.getDeclaredConstructor(Activity.class);
				sStatisticsAppMetricaObject = ctor.newInstance(this);

				statisticsClass.getMethod("start").invoke(sStatisticsAppMetricaObject);
			} catch (Throwable e) {
			}
		}
		// A store purchase manager is initialised by reflection with the saved state; when it
		// cannot be found, the error is printed and startup continues.
		Class rustoreClass;
		try {
			rustoreClass = Class.forName("com.e1c.mobile.inappbilling.rustore.InAppPurchaseManagerImpl");
			Method initMethod = rustoreClass.getMethod("init", Activity.class, Bundle.class);
			initMethod.invoke(rustoreClass, this, savedInstanceState);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the live instance tears down shared state: listeners' onDestroy,
	 * NativeApplicationDestroy when content exists, telephony receivers, the key store, the SSL
	 * context cache and the download receiver. An instance finished during handover skips all of
	 * it. When sActivity is null after super.onDestroy, the process exits.
	 */
	@Override
	public final void onDestroy() {
		OrientationEventListener listener = this.orientationListener;
		if (listener != null) {
			listener.disable();
		}
		this.orientationListener = null;
		ContentResolver contentResolver = this.getContentResolver();
		contentResolver.unregisterContentObserver(this.rotationObserver);
		contentResolver.unregisterContentObserver(this.videoObserver);
		contentResolver.unregisterContentObserver(this.audioObserver);
		if (sActivity == this) {
			Iterator iterator = lifecycleListeners.iterator();

			while (iterator.hasNext()) {
				LifecycleListener lifecycleListener = (LifecycleListener) iterator.next();
				lifecycleListener.onDestroy();
			}
			if (this.contentView != null) {
				NativeApplicationDestroy();
			}
			Vector receivers = TelephonyToolsImpl.instances;
			for (int i = receivers.size() - 1; i >= 0; i--) {
				TelephonyToolsImpl t = (TelephonyToolsImpl) receivers.get(i);
				t.unregisterReceivers();
			}
			CryptoStore.keyStore = null;
			HTTPConnectionImpl.sslContextCache.clear();
			// A non-empty downloadIds means downloadFileWithUrl registered the receiver.
			if (!downloadIds.isEmpty()) {
				sActivity.unregisterReceiver(downloadReceiver);
			}
			sActivity = null;
		}
		super.onDestroy();
		if (sActivity == null) {
			try {
				System.exit(0);
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		this.closeActionMode();
		super.onDetachedFromWindow();
	}

	@Override
	public final void onLowMemory() {
		NativeOnLowMemory();
		super.onLowMemory();
	}

	/**
	 * If the native call throws, the intent is restarted as a new task instead of being handled
	 * here. Otherwise a notification carrying non-empty text and a local extra goes to native, and
	 * the intent goes to video calls and Starter. Launch is triggered when content exists, NFC
	 * discoveries reach the registered handler, and the purchase manager sees the intent.
	 */
	@Override
	public final void onNewIntent(Intent intent) {
		try {
			PushNotificationService.NativeFake();
		} catch (Throwable e) {
			this.setIntent(intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
			return;
		}

		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		String textValue;
		String titleValue;
		String baseValue;
		String dataValue;
		if (extras != null) {
			textValue = extras.getString("text");
			if (textValue != null && !textValue.isEmpty()) {
				titleValue = extras.getString("title", "");
				baseValue = extras.getString("base", "");
				dataValue = extras.getString("data", "");
				if (extras.get("local") != null) {
					NotificationUtils.NativeProcessNotification(titleValue, textValue, dataValue, baseValue, extras.getBoolean("local"), true);
				}
			}
		}
		dispatchVideoCallIntent(intent);
		Starter.processIntent(intent);
		if (this.contentView != null) {
			Starter.launch(false);
		}
		Parcelable tag;
		Parcelable[] messages;
		// All three NFC actions are handled alike, and nothing is dispatched while no handler is
		// set; messages is null when the intent carries no NDEF messages.
		if (this.nfcTagHandler != null) {
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
				tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				this.nfcTagHandler.handleTag((Tag) tag, messages);
			} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
				tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				this.nfcTagHandler.handleTag((Tag) tag, messages);
			} else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
				tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				this.nfcTagHandler.handleTag((Tag) tag, messages);
			}
		}
		try {
			Class rustoreClass = Class.forName("com.e1c.mobile.inappbilling.rustore.InAppPurchaseManagerImpl");
			java.lang.reflect.Method onNewIntentMethod = rustoreClass.getMethod("onNewIntent", Intent.class);
			onNewIntentMethod.invoke(rustoreClass, intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listeners hear of the pause before super.onPause, while onResume tells them after
	 * super.onResume.
	 */
	@Override
	public final void onPause() {
		Iterator iterator = lifecycleListeners.iterator();
		while (iterator.hasNext()) {
			LifecycleListener listener = (LifecycleListener) iterator.next();
			listener.onPause();
		}
		super.onPause();
	}

	/**
	 * Entries are matched by request code and report to the id from getTimestamp. An empty
	 * grantResults, as when the dialog is cancelled, counts as denied. A full grant records each
	 * permission name in prefs.dat and a denial removes them, which
	 * requestPermissionsWithRationale checks before skipping its own dialog. Only the first
	 * matching entry is answered, and the method returns right after changing the list, so the
	 * iterator is not used again.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Iterator iterator = pendingPermissionRequests.iterator();
		while (iterator.hasNext()) {
			TimedSource source = (TimedSource) iterator.next();
			if (requestCode == source.getPriority()) {
				long permissionId = source.getTimestamp();
				boolean allGranted = grantResults.length > 0;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
				if (allGranted) {
					android.content.SharedPreferences prefs = sActivity.getSharedPreferences("prefs.dat", 0);
					android.content.SharedPreferences.Editor editor = prefs.edit();
					for (String permission : permissions) {
						editor.putString(permission, permission);
					}
					editor.commit();
				} else {
					android.content.SharedPreferences prefs = sActivity.getSharedPreferences("prefs.dat", 0);
					android.content.SharedPreferences.Editor editor = prefs.edit();
					for (String permission : permissions) {
						editor.remove(permission);
					}
					editor.commit();
				}
				// Example: on API 30 the foreground request 12349 comes back fully granted while
				// backgroundLocationPending is set. Instead of reporting now, it asks for
				// background location under 12350 with the same id, and that result later reports
				// to native.
				if (allGranted && backgroundLocationPending && requestCode == 12349) {
					requestPermissionsWithRationale(permissionId, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"},
						getLocalizedString("permission_request_background_geolocation", "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"), 12350, false, null);
				} else {
					NativeOnPermission(permissionId, allGranted);
				}
				pendingPermissionRequests.remove(source);
				Consumer c = source.getSink();
				if (c != null) {
					c.accept(allGranted);
				}
				backgroundLocationPending = false;
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public final void onResume() {
		super.onResume();
		Iterator iterator = lifecycleListeners.iterator();

		while (iterator.hasNext()) {
			LifecycleListener listener = (LifecycleListener) iterator.next();
			listener.onResume();
		}

	}

	/**
	 * DownloadManager is fetched on each start; native learns of the active state only once engine
	 * content exists.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		Iterator iterator = lifecycleListeners.iterator();
		while (iterator.hasNext()) {
			LifecycleListener listener = (LifecycleListener) iterator.next();
			listener.onStart();
		}
		DeviceOrientationListener orientationListener = this.orientationListener;
		if (orientationListener != null) {
			orientationListener.enable();
		}
		this.active = true;
		downloadManager = (DownloadManager) sActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		if (this.contentView != null) {
			NativeApplicationStateChanged(true);
		}

	}

	/**
	 * Reverse of onStart: orientation tracking stops, listeners hear onStop, and native learns of
	 * the inactive state before super.onStop.
	 */
	@Override
	public final void onStop() {
		OrientationEventListener listener = this.orientationListener;
		if (listener != null) {
			listener.disable();
		}
		Iterator iterator = lifecycleListeners.iterator();
		while (iterator.hasNext()) {
			LifecycleListener lifecycleListener = (LifecycleListener) iterator.next();
			lifecycleListener.onStop();
		}
		this.active = false;
		if (this.contentView != null) {
			NativeApplicationStateChanged(false);
		}

		super.onStop();

	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		FloatingActionMode actionMode = this.actionMode;
		if (actionMode != null) {
			actionMode.onWindowFocusChanged(hasFocus);
		}

	}

	public final void removeLifecycleListener(LifecycleListener listener) {
		lifecycleListeners.remove(listener);
	}

	/**
	 * Loads an optional library; UnsatisfiedLinkError is ignored and loading goes on with the next
	 * one.
	 */
	public final void loadNativeLibrary(String name) {
		try {
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError ignored) {
		}
	}

	public void removeNfcTagHandler() {
		this.nfcTagHandler = null;
	}

	/**
	 * Background loader started by the first onCreate. It waits 100 ms and loads the required
	 * libraries. When NativeLoadLibs fails or anything throws, it posts TaskRunnable(1) to the UI
	 * thread instead of continuing. After the optional libraries, it posts AppStartupTask with a
	 * private lock and blocks on that lock until it is notified.
	 */
	@Override
	public final void run() {
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
		try {
			System.loadLibrary("c++_shared");
			System.loadLibrary("starter");
			if (!NativeLoadLibs()) {
				this.runOnUiThread(new TaskRunnable(1, this));
				return;
			}
			System.loadLibrary("1cem");
			this.loadNativeLibrary("mmui");
			this.loadNativeLibrary("stts");
			this.loadNativeLibrary("ads");
			this.loadNativeLibrary("inappbilling");
			this.loadNativeLibrary("uitest");
			this.loadNativeLibrary("nfc");
			this.loadNativeLibrary("recogn");
			this.loadNativeLibrary("speechtotext");
			Object lock = new Object();
			this.runOnUiThread(new AppStartupTask(this, lock));
			synchronized (lock) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		} catch (Throwable e) {
			this.runOnUiThread(new TaskRunnable(1, this));
		}
	}

	public void setNfcTagHandler(NfcTagListener handler) {
		this.nfcTagHandler = handler;
	}

	/**
	 * Detaches the popup's layout listener, dismisses its toolbar and removes the pre-draw
	 * listener from the anchor view. It does not finish the mode; startCustomActionMode finishes
	 * the old mode first and then calls this.
	 */
	public final void clearActionMode() {
		ActionMenuPopup popup = this.actionMenuPopup;
		if (popup != null) {
			popup.window.getDecorView().removeOnLayoutChangeListener(popup.observer);
			popup.toolbar.dismiss();
			this.actionMenuPopup = null;
		}

		View view = this.actionModeView;
		if (view != null) {
			if (this.preDrawListener != null) {
				view.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
				this.preDrawListener = null;
			}

			this.actionModeView = null;
		}

	}

	/*
	* NATIVE methods
	*/
	public static native void NativeAppInit(String parameters);

	public static native void NativeAppTerm();

	public static native boolean NativeLoadLibs();

	/**
	 * From onActivityResult started is always true; the remaining arguments mirror the returned
	 * Intent and are null when no data came back.
	 */
	public static native void NativeOnActivityResult(long token, boolean started, int resultCode, String data, String type, String pkg, Bundle extras, ClipData clip);

	public static native void NativeOnBack();

	public static native void NativeOnDesktopVisibleAreaChanged(int width, int height, int ime, int left, int top, int right, int bottom);

	public static native void NativeOnKeyEvent(int action, int keyCode, int meta, int unicode);

	public static native void NativeOnLocaleChanged();

	public static native void NativeOnLowMemory();

	public static native void NativeOnOrientationChanged(int orientation);

	public static native void NativeOnPermission(long id, boolean granted);

	public static native void NativeOnProximityStateChanged(boolean near);

	public static native void NativeSetProcessResult(long callback, int resultCode);

	public static native void NativeUnLoadLibs();

	private static native void NativeApplicationDestroy();

	private static native void NativeApplicationStateChanged(boolean active);

	private static native void NativeDownloadTaskComplete(long id);

	private static native void NativeOnMultimediaContentChanged(int type);

	private static native void NativeVisualPickerAddPickedFile(long callback, String uri);

	private static native void NativeVisualPickerOnClose(long callback, int code);

	/*
	 * STATIC methods
	 */
	public static void exit() {
		// Posts AppActionRunnable(0) to the UI thread; nothing happens when no activity exists.
		Activity activity = sActivity;
		if (activity != null) {
			activity.runOnUiThread(new AppActionRunnable(0));
		}
	}

	/**
	 * Returns true at once when every permission is granted, which is always the case below API
	 * 23. With showRationale and everything granted, it still shows its own dialog unless
	 * prefs.dat remembers each name, queueing a holder built with 1 and returning false. When
	 * something is missing, it queues a holder built with 0 and either posts RationaleDialogTask,
	 * if the system suggests a rationale for a missing permission, or requests the system dialog
	 * directly.
	 */
	public static boolean requestPermissionsWithRationale(long id, String[] permissions, String message, int requestCode, boolean showRationale, BooleanResultConsumer consumer) {
		boolean allGranted = true;
		if (Build.VERSION.SDK_INT >= 23) {
			boolean shouldShowRationale = false;
			for (String permission : permissions) {
				if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					boolean rationale = sActivity.shouldShowRequestPermissionRationale(permission);
					allGranted = false;
					if (rationale) {
						shouldShowRationale = true;
					}
				}
			}
			if (showRationale && allGranted) {
				android.content.SharedPreferences prefs = sActivity.getSharedPreferences("prefs.dat", 0);
				// ask with the own dialog unless every permission was already remembered
				boolean allRemembered = permissions.length > 0;
				for (String permission : permissions) {
					if (!prefs.contains(permission)) {
						allRemembered = false;
						break;
					}
				}
				if (!allRemembered) {
					ConsumerHolder holder = new ConsumerHolder(requestCode, id, consumer, 1);
					pendingPermissionRequests.add(holder);
					sActivity.runOnUiThread(new PermissionRequestRunnable(message, permissions, requestCode, id, holder, consumer));
					return false;
				}
			}
			if (!allGranted) {
				pendingPermissionRequests.add(new ConsumerHolder(requestCode, id, consumer, 0));
				if (shouldShowRationale) {
					sActivity.runOnUiThread(new RationaleDialogTask(requestCode, message, permissions));
				} else {
					sActivity.requestPermissions(permissions, requestCode);
				}
			}
		}
		return allGranted;
	}

	/**
	 * With wait, the intent and code are parked in statics, the gate is armed under its lock, and
	 * AppActionRunnable(2) runs on the UI thread while the caller blocks in gate.await until
	 * onActivityResult signals. Without wait, the intent starts directly and activityResultCode
	 * becomes 1. Returns false only when intentStartFailed is set.
	 */
	public static boolean startActivityForResultInternal(Intent intent, boolean wait, int requestCode) {
		intentStartFailed = false;

		if (wait) {
			// Synchronous mode: start activity on main thread and wait
			pendingIntent = intent;
			activityRequestCode = requestCode;
			PauseGate gate = pauseGate;
			synchronized (gate) {
				gate.signaled = true;
			}
			sActivity.runOnUiThread(new AppActionRunnable(2));
			gate.await();
		} else {
			try {
				sActivity.startActivity(intent);
				activityResultCode = 1;
			} catch (ActivityNotFoundException e) {
				System.out.println("Activity not found: " + intent);
				intentStartFailed = true;
			}
		}

		return !intentStartFailed;
	}

	/**
	 * One request for all three SMS permissions under 12358, with showRationale true.
	 */
	public static boolean requestSmsPermissions(long requestId, String smsMsg) {
		String[] permissions = new String[]{
			"android.permission.SEND_SMS",
			"android.permission.RECEIVE_SMS",
			"android.permission.READ_SMS"
		};
		return requestPermissionsWithRationale(requestId, permissions, smsMsg, 12358, true, null);
	}

	/**
	 * Clearing focus normally lets Android give focus to the first focusable view. Making the root
	 * focusable and briefly blocking its descendants keeps focus off other fields, and the old
	 * descendant focusability is then restored. Returns false without an activity or content view.
	 */
	public static boolean clearFocusFromView(final View v) {
		App activity = sActivity;
		if (activity != null) {
			ViewGroup contentView = activity.contentView;
			if (contentView != null) {
				contentView.setFocusableInTouchMode(true);
				contentView.setFocusable(true);
				int descendantFocusability = contentView.getDescendantFocusability();
				contentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				v.clearFocus();
				contentView.setDescendantFocusability(descendantFocusability);
				return true;
			}
		}
		return false;
	}

	/**
	 * getIdentifier returns 0 when no string resource has this name, which becomes null so callers
	 * can fall back to native text.
	 */
	public static String lookupStringResource(String name) {
		Resources resources = sActivity.getResources();
		int resId = resources.getIdentifier(name, "string", sActivity.getPackageName());
		if (resId > 0) {
			return resources.getString(resId);
		}
		return null;
	}

	/**
	 * An ActionMode.Callback with onGetContentRect, which fills outRect for the given view.
	 */
	public interface IActionModeCallback2
		extends
			ActionMode.Callback
	{
		void onGetContentRect(ActionMode mode, View view, Rect outRect);
	}
}
