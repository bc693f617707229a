/*
 * Singleton ContextWrapper over the application context that keeps one call at a time: its id,
 * number, caller name and VoipConnection. The static entry points create the instance on demand
 * and set up the call through newConnection. Every ending path goes through finishCall. The
 * instance methods react to Telecom, to notification actions and to the engine's progress reports.
 * Each step records the call's state with VideoCalls.setCallState, and finishCall clears that
 * state to null. CONNECTION_SERVICE_AVAILABLE chooses between Telecom and the app's own
 * full-screen notification.
 */
package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.e1c.mobile.App;
import com.e1c.mobile.R;
import com.e1c.mobile.Utils;
import com.e1c.mobile.VoipConnection;
import com.e1c.mobile.common.NotificationUtils;

/**
 * The call the engine reports, as the system sees it: a self-managed Telecom connection on the
 * app's phone account, the incoming-call screen and notifications, the ongoing-call service and
 * the call's sound. The user's answers go back to the engine through VideoCalls.
 */
public final class VoIPService extends ContextWrapper {

    /** Calls go through Telecom (API 26): the system knows of them and routes their sound. */
    public static boolean CONNECTION_SERVICE_AVAILABLE = Build.VERSION.SDK_INT >= 26;
    /**
     * Extra keys shared by the notification action intents and the code that reads them back.
     */
    public static final String EXTRA_ACTION = "voipAction";
    public static final String EXTRA_CALL_ID = "voipCallID";
    public static final String INCOMING_CHANNEL = "1c_inc_call_channel";
    public static final String ONGOING_CHANNEL = "1c_ongoing_call_channel";
    public static final int INCOMING_NOTIFICATION_ID = 0x70000003;

    /**
     * Created once by obtain and never cleared; getSharedInstance returns null until the first
     * call is reported.
     */
    private static VoIPService sharedInstance;

    public final PhoneAccountHandle accountHandle;
    /**
     * Null between calls. Most instance methods ignore requests that name a different id.
     */
    public String callID;
    public String number;
    public String userName = "";
    public VoipConnection connection;
    public AudioRouteManager audioRouter;
    public ForegroundServiceAction ongoingService;

    private VoIPService(Context context) {
        // Holds the application context, so the long-lived singleton does not keep an activity
        // alive.
        super(context.getApplicationContext());
        // The handle points Telecom at VoIPConnectionService under the fixed id voip.
        accountHandle = new PhoneAccountHandle(new ComponentName(this, VoIPConnectionService.class), "voip");
        if (Build.VERSION.SDK_INT >= 26) {
            // Both channels are registered when the singleton is built, which happens once per
            // process.
            new ChannelConfigurator(INCOMING_CHANNEL, getString(R.string.channel_incoming_calls), NotificationManager.IMPORTANCE_HIGH, false, 0).register(this);
            new ChannelConfigurator(ONGOING_CHANNEL, getString(R.string.channel_ongoing_calls), NotificationManager.IMPORTANCE_LOW, true, 1).register(this);
            try {
                // Self-managed means the app draws its own call UI while Telecom still tracks the
                // call and its audio focus.
                telecom().registerPhoneAccount(PhoneAccount.builder(accountHandle, getString(R.string.app_name))
                        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
            } catch (RuntimeException e) {
                // without the phone account the calls are shown by the app alone
                Utils.logTagged("VoIPService", e.toString());
                // The field is static, so the fallback applies to every later call in this
                // process.
                CONNECTION_SERVICE_AVAILABLE = false;
            }
        }
    }

    public static VoIPService getSharedInstance() {
        return sharedInstance;
    }

    private static VoIPService obtain(App app) {
        // Lazily creates the singleton; once it exists, the app argument is ignored.
        if (sharedInstance == null)
            sharedInstance = new VoIPService(app);
        return sharedInstance;
    }

    private TelecomManager telecom() {
        return (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
    }

    /**
     * Any previous connection is replaced, not disconnected; only finishCall ends a connection.
     */
    private void newConnection(String callID, String number) {
        this.callID = callID;
        this.number = number;
        // The name resets, so titles show the number until updateCallerInfo supplies a name.
        userName = "";
        connection = new VoipConnection();
        // The number becomes a tel: URI, the address used on both the incoming and outgoing
        // Telecom paths.
        connection.setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), TelecomManager.PRESENTATION_ALLOWED);
    }

    /** A call came in: the system shows it and rings, or the app shows its own screen. */
    public static void reportNewIncomingCall(App app, String callID, String number) {
        VoIPService service = obtain(app);
        service.newConnection(callID, number);
        // The connection is already ringing before Telecom or the app's own UI is involved.
        service.connection.setRinging();
        VideoCalls.setCallState(callID, CallEvent.INCOMING_REPORTED);
        // With Telecom, the system's response drives the UI. Otherwise the notification is posted
        // right away, titled with the number.
        if (CONNECTION_SERVICE_AVAILABLE) {
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, service.connection.getAddress());
            service.telecom().addNewIncomingCall(service.accountHandle, extras);
        } else {
            service.showIncomingCallUI();
        }
    }

    /** The user calls out: the system is told, then the engine places the call. */
    public static void startOutgoingCall(App app, String callID, String number) {
        VoIPService service = obtain(app);
        service.newConnection(callID, number);
        service.connection.setDialing();
        // Recorded as in progress immediately, before the engine has connected anything.
        VideoCalls.setCallState(callID, CallEvent.CALL_IN_PROGRESS);
        if (CONNECTION_SERVICE_AVAILABLE) {
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, service.accountHandle);
            // The app's own account handle routes the placed call to this self-managed account.
            service.telecom().placeCall(service.connection.getAddress(), extras);
        }
        // The engine is asked to start the call whether or not Telecom is used.
        VideoCalls.startCall(callID);
    }

    /** The engine ended the call. */
    public static void endCall(String callID, String reason) {
        VoIPService service = sharedInstance;
        // Ignored when no service exists or the id is not the current call, so a late end for an
        // old call cannot close a newer one.
        if (service == null || service.callID == null || !service.callID.equals(callID))
            return;
        VideoCalls.setCallState(callID, CallEvent.END_STARTED);
        // REMOTE marks the end as coming from the engine's side; reason becomes the cause's label.
        service.finishCall(new DisconnectCause(DisconnectCause.REMOTE, reason));
    }

    /** The notification of the ongoing-call service. */
    public static Notification createNotification(VoIPService service) {
        Intent open = new Intent(service, App.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Below API 26 there are no channels, so a plain builder is used.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? CallNotifications.createNotificationBuilder(service, ONGOING_CHANNEL) : new Notification.Builder(service);
        // Tapping the notification brings App back. Request code 0 with FLAG_UPDATE_CURRENT means
        // one shared PendingIntent.
        builder.setContentTitle(service.getString(R.string.call_in_progress))
                .setContentText(service.userName)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(service, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationUtils.applyIcons(service, builder);
        return builder.build();
    }

    public Connection getConnection() {
        return connection;
    }

    /** Telecom could not make the connection. */
    public void failConnection() {
        // The engine hangs up first, then the connection is closed with cause ERROR.
        if (callID != null)
            VideoCalls.hangUp(callID);
        finishCall(new DisconnectCause(DisconnectCause.ERROR));
    }

    /** The user ended the call from the system's call screen. */
    public void onDisconnectCallFromConnection() {
        // Same order as failConnection, but the cause is LOCAL because the user ended the call.
        if (callID != null)
            VideoCalls.hangUp(callID);
        finishCall(new DisconnectCause(DisconnectCause.LOCAL));
    }

    /** Rings with a full-screen notification that opens the incoming-call screen. */
    public void showIncomingCallUI() {
        Intent screen = new Intent(this, VoIPIncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra("userName", userName);
        // Separate request codes 0, 1 and 2 keep the three PendingIntents apart under
        // FLAG_UPDATE_CURRENT.
        PendingIntent full = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Decline is handled by a broadcast without opening anything; answer opens App with the
        // action attached.
        PendingIntent decline = PendingIntent.getBroadcast(this, 1, createActionIntent(CallAction.eDeclineCall), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent answer = PendingIntent.getActivity(this, 2, createAppActionIntent(CallAction.eAnswerCall), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 26)
            CallNotifications.setCallChannelId(builder);
        // The full-screen intent lets the system launch the incoming-call screen directly while
        // the device is locked or idle.
        builder.setContentTitle(userName.isEmpty() ? number : userName)
                .setContentText(getString(R.string.incoming_call))
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setFullScreenIntent(full, true)
                .setContentIntent(full)
                .addAction(new Notification.Action.Builder(null, getString(R.string.call_decline), decline).build())
                .addAction(new Notification.Action.Builder(null, getString(R.string.call_answer), answer).build());
        NotificationUtils.applyIcons(this, builder);
        // A fixed id means that posting again replaces this notification, and later steps can
        // cancel it by INCOMING_NOTIFICATION_ID.
        getSystemService(NotificationManager.class).notify(INCOMING_NOTIFICATION_ID, builder.build());
    }

    /** The actions of the incoming-call notification and screen: decline, or end. */
    public void handleVoIPAction(Intent intent) {
        CallAction action = (CallAction) intent.getSerializableExtra(EXTRA_ACTION);
        // Actions that arrive after the call has ended, when callID is null, are dropped.
        if (action == null || callID == null)
            return;
        // Decline records the state, hangs up in the engine and disconnects as REJECTED. End skips
        // the state change and disconnects as LOCAL. Any other action, such as answer, is ignored
        // here.
        if (action == CallAction.eDeclineCall) {
            VideoCalls.setCallState(callID, CallEvent.INCOMING_DECLINE_PRESSED);
            VideoCalls.hangUp(callID);
            finishCall(new DisconnectCause(DisconnectCause.REJECTED));
        } else if (action == CallAction.eEndCall) {
            VideoCalls.hangUp(callID);
            finishCall(new DisconnectCause(DisconnectCause.LOCAL));
        }
    }

    /** The app was opened to answer: the engine takes the call. */
    public void processAnswerIntent(Intent intent) {
        // Intents without the answer action return here, so every intent App receives can be
        // passed through.
        if (intent == null || intent.getSerializableExtra(EXTRA_ACTION) != CallAction.eAnswerCall || callID == null)
            return;
        VideoCalls.setCallState(callID, CallEvent.INCOMING_ANSWER_PRESSED);
        // The ringing notification is removed before the engine answers.
        getSystemService(NotificationManager.class).cancel(INCOMING_NOTIFICATION_ID);
        VideoCalls.answerCall(callID);
    }

    public void reportCallConnectingStarted(String callID) {
        // callID must not be null, or equals throws; a different id leaves the connection
        // untouched.
        if (connection != null && callID.equals(this.callID))
            connection.setDialing();
    }

    /** The call is up: the system shows it as active, and a foreground service keeps it alive. */
    public void reportCallConnected(String callID) {
        // Only a report for the current call with a live connection goes further.
        if (connection == null || !callID.equals(this.callID))
            return;
        connection.setActive();
        VideoCalls.setCallState(callID, CallEvent.CALL_IN_PROGRESS);
        getSystemService(NotificationManager.class).cancel(INCOMING_NOTIFICATION_ID);
        // Bound only once per call. finishCall unbinds and clears the field, so the next call
        // binds again.
        if (ongoingService == null) {
            ongoingService = new ForegroundServiceAction(0, this);
            bindService(new Intent(this, VoIPOngoingService.class), ongoingService, Context.BIND_AUTO_CREATE);
        }
        // Audio routing starts only once the call is connected.
        setAudioState(true);
    }

    /** The call's sound is routed while it is on. */
    public void setAudioState(boolean active) {
        if (active) {
            // The router is built once per active period and tied to the current connection.
            // Telephony hardware decides whether an earpiece route is offered.
            if (audioRouter == null) {
                audioRouter = new AudioRouteManager(this, connection);
                audioRouter.earpieceAvailable = getPackageManager().hasSystemFeature("android.hardware.telephony");
            }
            audioRouter.start();
        } else {
            if (audioRouter != null)
                audioRouter.stop();
            // Clearing the field means the next activation builds a fresh router for the next
            // connection.
            audioRouter = null;
        }
    }

    public void updateCallerInfo(String callID, String userName) {
        // callID must not be null; a name for another call is ignored.
        if (!callID.equals(this.callID))
            return;
        this.userName = userName;
        if (connection != null)
            connection.setCallerDisplayName(userName, TelecomManager.PRESENTATION_ALLOWED);
        // While a non-Telecom incoming call still rings, the notification is posted again so its
        // title shows the new name. With Telecom, the connection's display name covers it.
        if (VideoCalls.lookupCallState(callID) == CallEvent.INCOMING_REPORTED && !CONNECTION_SERVICE_AVAILABLE)
            showIncomingCallUI();
    }

    /** A broadcast to VoIPActionsReceiver with the action. */
    public Intent createActionIntent(CallAction action) {
        // The current callID is copied into the intent when it is built.
        return new Intent(this, VoIPActionsReceiver.class).putExtra(EXTRA_ACTION, action).putExtra(EXTRA_CALL_ID, callID);
    }

    /** Opens the app with the action; App hands it to VideoCalls.processAnswerIntent. */
    public Intent createAppActionIntent(CallAction action) {
        return new Intent(this, App.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_ACTION, action).putExtra(EXTRA_CALL_ID, callID);
    }

    /** Ends the connection and everything the call held. */
    private void finishCall(DisconnectCause cause) {
        // The connection is disconnected before destroy, which Telecom expects. It is then nulled
        // so getConnection stops returning it.
        if (connection != null) {
            connection.setDisconnected(cause);
            connection.destroy();
            connection = null;
        }
        if (ongoingService != null) {
            // Releases the binding that reportCallConnected made with BIND_AUTO_CREATE.
            unbindService(ongoingService);
            ongoingService = null;
        }
        setAudioState(false);
        getSystemService(NotificationManager.class).cancel(INCOMING_NOTIFICATION_ID);
        // An incoming-call screen that is still open is closed too, for example when the caller
        // hangs up before anyone answers.
        VoIPIncomingCallActivity screen = VoIPIncomingCallActivity.getSharedInstance();
        if (screen != null)
            screen.finish();
        // The state entry is keyed by the id, so it is cleared before callID is. A second run
        // finds nulls and only repeats the cancel and the audio stop.
        if (callID != null)
            VideoCalls.setCallState(callID, null);
        callID = null;
    }
}
