/*
 * Robolectric tests that drive RTCProcessImpl the way the native engine does: JSON commands go in
 * through sendMessage, and the JSON events it queues come out through receiveMessage. The static
 * helpers drain those events, relay offers, answers and candidates between two instances, and wait
 * for events posted from other threads. Each test starts from a freshly launched App and a cleared
 * Engine log, so counts of recorded native calls such as NativeTryLockDevices belong to that test
 * alone. The tests check streams, muting, bitrate profiles, statistics, screen sharing and the
 * video views that draw the frames.
 */
package com.e1c.mobile.videocalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.UIRTCScreenRendererView;
import com.e1c.mobile.UIRTCVideoRendererView;
import com.e1c.mobile.VideoRenderer;
import com.e1c.mobile.UIView;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RtpParameters;
import org.webrtc.VideoFrame;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class RtcTest {

    /**
     * The launched App activity, which the screen-sharing test needs as the context for binding
     * and to catch the consent activity it starts.
     */
    App app;

    @Before
    public void start() throws Exception {
        // Reset comes before the launch so the log, handles and busyDevices from earlier tests
        // can't leak into this one's assertions on NativeUnlockDevices or NativeTryLockDevices.
        Engine.reset();
        // start blocks until NativeAppInit has been recorded, and get returns the created
        // activity.
        app = Launcher.start().get();
        // Registers a back and a front camera with ShadowCamera, using each facing constant as the
        // camera id; the tests expect frontCamera by default and a switch to backCamera, so both
        // must exist.
        for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** The events queued so far, as the engine reads them. */
    static List<JSONObject> events(RTCProcessImpl peer) throws Exception {
        // Drains the queue one message at a time, with each receiveMessage string parsed as one
        // event. It returns as soon as the queue is seen empty, so anything posted later is left
        // for the next call; await loops to catch those.
        List<JSONObject> events = new ArrayList<>();
        while (true) {
            // The emptiness check holds the queue's monitor because other threads also add to this
            // queue.
            synchronized (peer.callState.messageQueue) {
                if (peer.callState.messageQueue.isEmpty())
                    return events;
            }
            events.add(new JSONObject(peer.receiveMessage()));
        }
    }

    static List<String> types(List<JSONObject> events) throws Exception {
        // getString throws if an event has no "type", which fails the test rather than hiding the
        // event.
        List<String> types = new ArrayList<>();
        for (JSONObject event : events)
            types.add(event.getString("type"));
        return types;
    }

    @Test
    public void theLocalStreamIsMadeMutedSwitchedAndClosed() throws Exception {
        RTCProcessImpl peer = new RTCProcessImpl();
        peer.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        List<JSONObject> events = events(peer);
        // The expected order is fixed: the stream is announced, then its capture device, then its
        // state.
        assertEquals(Arrays.asList("onNewMediaStream", "onChangeCaptureDevice", "onChangeMediaStream"), types(events));
        assertEquals("frontCamera", events.get(1).getString("captureDevice"));
        assertEquals("acquired", events.get(2).getString("webcamStatus"));
        assertEquals(640, events.get(2).getInt("width"));

        // The track states are asserted right after sendMessage with no waiting, so the test
        // expects mute to take effect before sendMessage returns.
        peer.sendMessage("{\"type\":\"mute\",\"peerId\":1,\"audio\":true,\"video\":true}");
        assertFalse(peer.callState.audioTrack.enabled());
        assertFalse(peer.callState.videoTrack.enabled());
        events = events(peer);
        assertEquals(Arrays.asList("onMute"), types(events));
        assertTrue(events.get(0).getBoolean("video") && events.get(0).getBoolean("audio"));
        peer.sendMessage("{\"type\":\"mute\",\"peerId\":1,\"audio\":false,\"video\":false}");
        assertTrue(peer.callState.audioTrack.enabled() && peer.callState.videoTrack.enabled());
        // Unmuting is expected to report the capture device again, ahead of onMute.
        assertEquals(Arrays.asList("onChangeCaptureDevice", "onMute"), types(events(peer)));

        // setCaptureDevice carries no peerId and is expected to switch the one local stream.
        peer.sendMessage("{\"type\":\"setCaptureDevice\",\"captureDevice\":\"backCamera\"}");
        events = events(peer);
        assertEquals("backCamera", events.get(0).getString("captureDevice"));

        peer.sendMessage("{\"type\":\"closeMediaStream\",\"peerId\":1}");
        assertEquals(Arrays.asList("onCloseMediaStream"), types(events(peer)));
        // Closing the stream is expected to unlock the camera (bit 2) and then the microphone (bit
        // 1), one NativeUnlockDevices call each, in that order.
        assertEquals(Arrays.asList(Arrays.asList(2), Arrays.asList(1)), args(Engine.calls("NativeUnlockDevices")));

        // with the microphone held elsewhere the stream has no tracks, and a mute is still heard
        Engine.busyDevices = 1;
        // With busyDevices set to 1, Engine refuses locks on the microphone bit.
        peer.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        events(peer);
        peer.sendMessage("{\"type\":\"mute\",\"peerId\":1,\"audio\":true,\"video\":true}");
        // The mute is still expected to answer with onMute even though no tracks exist.
        assertEquals(Arrays.asList("onMute"), types(events(peer)));
    }

    /**
     * Keeps only the argument lists, so they can be compared with nested Arrays.asList values
     * through List.equals; a recorded int arrives boxed as an Integer and equals the literal.
     */
    static List<List<Object>> args(List<Engine.Call> calls) {
        List<List<Object>> args = new ArrayList<>();
        for (Engine.Call call : calls)
            args.add(call.args);
        return args;
    }

    /**
     * Plays the engines of both sides: carries offers, answers and candidates from one peer's
     * events to the other's commands until each has the other's media; returns each side's events.
     */
    static List<List<JSONObject>> signal(RTCProcessImpl a, int aId, RTCProcessImpl b, int bId) throws Exception {
        // Both sides are expected to end up holding the other's media.
        return signal(a, aId, b, bId, true);
    }

    /** The same, where a may send nothing for b to hear (b only receives). */
    static List<List<JSONObject>> signal(RTCProcessImpl a, int aId, RTCProcessImpl b, int bId, boolean aHearsB) throws Exception {
        RTCProcessImpl[] peers = { a, b };
        int[] ids = { aId, bId };
        List<List<JSONObject>> heard = Arrays.asList(new ArrayList<>(), new ArrayList<>());
        // When a sends nothing to b, a never sees b's media, so its side starts out counted as
        // connected.
        boolean[] connected = { !aHearsB, false };
        // At most 500 rounds of 10 ms, about five seconds, before the final assertion fails.
        for (int round = 0; round < 500 && !(connected[0] && connected[1]); round++) {
            for (int side = 0; side < 2; side++) {
                RTCProcessImpl other = peers[1 - side];
                int otherId = ids[1 - side];
                // Each event from one side is turned into the matching command for the other side
                // under that side's own call id; for example, a's offer on call 10 becomes
                // setSDPOffer for b's call 20.
                for (JSONObject event : events(peers[side])) {
                    heard.get(side).add(event);
                    switch (event.getString("type")) {
                        case "onSDPOffer":
                            other.sendMessage(new JSONObject().put("type", "setSDPOffer").put("peerId", otherId).put("sdp", event.getString("sdp")).toString());
                            break;
                        case "onSDPAnswer":
                            other.sendMessage(new JSONObject().put("type", "setSDPAnswer").put("peerId", otherId).put("sdp", event.getString("sdp")).toString());
                            break;
                        case "onIceCandidate":
                            other.sendMessage(new JSONObject().put("type", "setIceCandidate").put("peerId", otherId).put("sdp", event.getString("sdp"))
                                    .put("sdpMid", event.getString("sdpMid")).put("sdpMLineIndex", event.getInt("sdpMLineIndex")).toString());
                            break;
                        case "onChangeMediaStream":
                        case "onRemoteScreenSharing":
                            // A side counts as connected only when a media or screen event names
                            // its own call id; events for the local stream, peer 1, do not count.
                            connected[side] |= event.getInt("peerId") == ids[side];
                            break;
                    }
                }
            }
            // The pause gives the signalling threads time to post the next offer, answer or
            // candidates.
            Thread.sleep(10);
        }
        assertTrue(connected[0] && connected[1]);
        // The lists hold every event each side produced up to the round in which both counted as
        // connected.
        return heard;
    }

    /** Two engines, each with its local stream, call each other: the caller's call is 10, the callee's 20. */
    static RTCProcessImpl[] call(String connect, String receive) throws Exception {
        // Both sides make their local stream as peer 1 and discard its events, so signal sees only
        // the call's events.
        RTCProcessImpl caller = new RTCProcessImpl(), callee = new RTCProcessImpl();
        for (RTCProcessImpl peer : new RTCProcessImpl[] { caller, callee }) {
            peer.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
            events(peer);
        }
        // connect and receive are spliced into the JSON text, so each must be empty or begin with
        // a comma.
        caller.sendMessage("{\"type\":\"connect\",\"peerId\":10,\"localPeerId\":1" + connect + "}");
        callee.sendMessage("{\"type\":\"receive\",\"peerId\":20,\"localPeerId\":1" + receive + "}");
        return new RTCProcessImpl[] { caller, callee };
    }

    @Test
    public void twoPeersCallEachOtherThroughTheirEnginesSignalling() throws Exception {
        // One STUN server on the loopback address with a user and password, and connType 0, given
        // to both sides.
        String servers = ",\"iceServers\":[{\"url\":\"stun:127.0.0.1:3478\",\"username\":\"u\",\"password\":\"p\"}],\"connType\":0";
        RTCProcessImpl[] peers = call(servers, servers);
        RTCProcessImpl caller = peers[0];
        List<List<JSONObject>> heard = signal(caller, 10, peers[1], 20);
        // The caller is expected to announce the stream and then make the offer; the callee makes
        // the answer.
        assertEquals(Arrays.asList("onNewMediaStream", "onSDPOffer"), types(heard.get(0)).subList(0, 2));
        assertEquals(Arrays.asList("onNewMediaStream", "onSDPAnswer"), types(heard.get(1)).subList(0, 2));
        assertTrue(types(heard.get(0)).contains("onIceCandidate") && types(heard.get(1)).contains("onIceCandidate"));

        // a command the engine can't name is dropped, not thrown back
        caller.sendMessage("{\"type\":\"bogus\",\"peerId\":10}");
        // A command with no type at all is expected to be dropped as well.
        caller.sendMessage("{\"peerId\":10}");
        caller.sendMessage("{\"type\":\"shutdown\"}");
        // The list must be exactly onShutdown, which also proves that the two bad commands queued
        // nothing.
        assertEquals(Arrays.asList("onShutdown"), types(events(caller)));
        assertEquals(0, caller.callState.peers.size());
    }

    /** Waits for the events that the peer's signalling thread queues. */
    static List<JSONObject> await(RTCProcessImpl peer, int count) throws Exception {
        // Collects until at least count events have arrived or about five seconds have passed; it
        // may return more or fewer, and callers assert on what came.
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < 500 && events.size() < count; i++) {
            events.addAll(events(peer));
            Thread.sleep(10);
        }
        return events;
    }

    @Test
    public void aReceiveOnlyConnectionShowsTheOtherSidesStream() throws Exception {
        RTCProcessImpl caller = new RTCProcessImpl(), viewer = new RTCProcessImpl();
        caller.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        events(caller);
        // The caller sends from its local stream, peer 1, on call 10.
        caller.sendMessage("{\"type\":\"connect\",\"peerId\":10,\"localPeerId\":1}");
        // the viewer's engine made no local stream
        viewer.sendMessage("{\"type\":\"receive\",\"peerId\":20,\"connType\":2}");
        // false, because the viewer has no media for the caller to receive.
        signal(caller, 10, viewer, 20, false);
        // only the caller's devices were asked for
        assertEquals(2, Engine.calls("NativeTryLockDevices").size());

        // A view of handle 61, 400 by 200, showing the remote track of the viewer's call 20.
        UIRTCVideoRendererView view = (UIRTCVideoRendererView) UIRTCVideoRendererView.create(61);
        view.setBounds(0, 0, 400, 200);
        view.addVideoTrack(20, true);
        // A frame pushed into the caller's capturer is expected to reach the viewer's track;
        // idling the main looper lets the drawing that was posted there run, and exactly one frame
        // should be counted.
        caller.callState.videoSource.getCapturerObserver().onFrameCaptured(picture(640, 480, 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.renderer.framesRendered);
    }

    @Test
    public void profilesSetTheSendersBitratesAndTheStatisticsReportQualityInfoAndTalking() throws Exception {
        RTCProcessImpl[] peers = call("", "");
        RTCProcessImpl caller = peers[0], callee = peers[1];
        signal(caller, 10, callee, 20);

        String[] profiles = { "\"off\"", "\"low\"", "\"high\"", "\"medium\"" };
        // Paired by index with profiles: off must leave the encoding inactive at 1000 bps, low
        // gives 130000, high 1000000 and medium 330000. Medium comes after high, so a lower rate
        // is checked as well as a higher one.
        int[] bitrates = { 1000, 130000, 1000000, 330000 };
        // The caller's session is keyed by its call id, 10.
        PeerConnectionSession session = (PeerConnectionSession) caller.callState.peers.get(10);
        for (int i = 0; i < profiles.length; i++) {
            caller.sendMessage("{\"type\":\"setMediaProfile\",\"peerId\":10,\"outVideoProfile\":" + profiles[i] + "}");
            // The parameters are read right after each command, so the sender must already be
            // updated when sendMessage returns.
            RtpParameters.Encoding encoding = session.sender.getParameters().encodings.get(0);
            assertEquals(profiles[i], i > 0, encoding.active);
            assertEquals(profiles[i], bitrates[i], (int) encoding.maxBitrateBps);
        }

        // The callee is told what to expect: 640x480 at 30 frames a second, with the default
        // profile.
        callee.sendMessage("{\"type\":\"setMediaInfo\",\"peerId\":20,\"width\":640,\"height\":480,\"frameRate\":30,\"defaultProfile\":true}");
        // the caller's camera takes two pictures
        for (int i = 0; i < 2; i++)
            caller.callState.videoSource.getCapturerObserver().onFrameCaptured(new VideoFrame(JavaI420Buffer.allocate(640, 480), 0, i));
        // The statistics events come from another thread, hence await rather than events.
        callee.sendMessage("{\"type\":\"updatePeersStats\"}");
        List<JSONObject> events = await(callee, 2);
        assertEquals(Arrays.asList("onMediaInfoChanged", "onPeerTalking"), types(events));
        // The reported media info must repeat what setMediaInfo announced.
        assertEquals(Arrays.asList(640, 480, 30), Arrays.asList(events.get(0).get("width"), events.get(0).get("height"), events.get(0).get("frameRate")));
        assertTrue(events.get(1).getBoolean("isTalking"));

        // the caller mutes its microphone, and its camera sends a small picture
        caller.sendMessage("{\"type\":\"mute\",\"peerId\":1,\"audio\":true,\"video\":false}");
        // A 160x120 frame, well below the 640x480 announced, with timestamp 2 following the
        // earlier 0 and 1; the test expects quality "bad" but not yet stalled.
        caller.callState.videoSource.getCapturerObserver().onFrameCaptured(new VideoFrame(JavaI420Buffer.allocate(160, 120), 0, 2));
        callee.sendMessage("{\"type\":\"updatePeersStats\"}");
        events = await(callee, 3);
        assertEquals(Arrays.asList("onMediaInfoChanged", "onVideoQualityChanged", "onPeerTalking"), types(events));
        assertEquals("bad", events.get(1).getString("quality"));
        assertFalse(events.get(1).getBoolean("stalled"));
        // With the microphone muted, the caller is expected to be reported as not talking.
        assertFalse(events.get(2).getBoolean("isTalking"));

        // then no new picture comes
        callee.sendMessage("{\"type\":\"updatePeersStats\"}");
        // No frame was captured since the last statistics, so the video is expected to be reported
        // as stalled.
        events = await(callee, 1);
        assertTrue(events.get(0).getBoolean("stalled"));
    }

    @Test
    public void theScreenIsSharedAfterTheUsersConsentWithAForegroundNotification() throws Exception {
        RTCProcessImpl peer = new RTCProcessImpl();
        peer.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        // The screen stream is peer 2, next to the local stream, peer 1.
        peer.sendMessage("{\"type\":\"makeScreenStream\",\"peerId\":2}");
        events(peer);
        // the system binds the sharing service
        ServiceController<VoIPScreenSharingService> service = Robolectric.buildService(VoIPScreenSharingService.class).create();
        // The application shadow is used to answer bindService for the sharing service's intent
        // with that service's binder, and later to list the connections that were unbound.
        ShadowApplication application = Shadows.shadowOf(app.getApplication());
        application.setComponentNameAndServiceForBindServiceForIntent(new Intent(app.getApplicationContext(), VoIPScreenSharingService.class),
                new ComponentName(app, VoIPScreenSharingService.class), service.get().onBind(null));

        // the engine asks on its own thread, which waits for the user's answer
        Thread engine = new Thread(() -> peer.sendMessage("{\"type\":\"startScreenSharing\"}"));
        // The command runs on its own thread because the test expects it to block until the
        // consent result arrives.
        engine.start();
        // A one-element array, so the lambda can hand out the activity it caught.
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        // Runs the main looper for up to two seconds until App has started an activity for a
        // result.
        assertTrue(Launcher.runUntil(() -> (consent[0] = shadowOf(app).getNextStartedActivityForResult()) != null, 2000));
        // The consent request is expected under request code 9000.
        assertEquals(9000, consent[0].requestCode);
        Thread.sleep(200);
        // After 200 ms the engine thread must still be waiting, which shows the command blocks on
        // the user's answer.
        assertTrue(engine.isAlive());
        // Answers the consent with RESULT_OK and a data intent, which should release the waiting
        // thread.
        shadowOf(app).receiveResult(consent[0].intent, Activity.RESULT_OK, new Intent("consent"));
        // At most five seconds; the idle that follows runs what the result posted to the main
        // thread.
        engine.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> events = events(peer);
        assertEquals(Arrays.asList("onLocalScreenSharing"), types(events));
        assertTrue(events.get(0).getBoolean("enabled"));
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's channel must be registered with the NotificationManager,
        // since Android refuses notifications on channels that don't exist from API 26 on.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));

        peer.sendMessage("{\"type\":\"stopScreenSharing\"}");
        shadowOf(Looper.getMainLooper()).idle();
        events = events(peer);
        assertFalse(events.get(0).getBoolean("enabled"));
        // Stopping is expected to unbind the very connection that started the service.
        assertTrue(application.getUnboundServiceConnections().contains(peer.callState.screenConnection.serviceConnection));
    }

    /** A screen picture of the given size, its rows in stripes of the given luma. */
    static VideoFrame picture(int width, int height, int luma) {
        // allocate makes the Y stride equal to the width, so row * width + col addresses each luma
        // sample.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                buffer.getDataY().put(row * width + col, (byte) (row % 2 == 0 ? luma : 255 - luma));
        // Chroma set to 128 carries no colour, so the picture is grey stripes.
        for (ByteBuffer plane : new ByteBuffer[] { buffer.getDataU(), buffer.getDataV() })
            while (plane.hasRemaining())
                plane.put((byte) 128);
        // Rotation 0 and timestamp 0.
        return new VideoFrame(buffer, 0, 0);
    }

    /** Waits until the viewer's view shows what the sharer captured last. */
    static void assertShows(UIView view, RTCProcessImpl sharer) throws Exception {
        // Polls the main looper for up to three seconds until the bitmap the sharer captured last
        // and the one the view's textLayout draws have the same pixels; while either is null it
        // keeps waiting.
        assertTrue("the view does not show the shared screen", Launcher.runUntil(() -> {
            Bitmap captured = sharer.callState.trackHolder.lastBitmap;
            Bitmap shown = view.textLayout == null ? null : (Bitmap) view.textLayout.drawable;
            return captured != null && shown != null && shown.sameAs(captured);
        }, 3000));
    }

    /** The sharer, with its screen stream, connects the viewer over the desktop channel (connType 3). */
    static void connectDesktop(RTCProcessImpl sharer, RTCProcessImpl viewer) throws Exception {
        // The sharer sends its screen stream, local peer 2, on call 30; the viewer receives it on
        // call 40.
        sharer.sendMessage("{\"type\":\"connect\",\"peerId\":30,\"localPeerId\":2,\"connType\":3}");
        viewer.sendMessage("{\"type\":\"receive\",\"peerId\":40,\"connType\":3}");
        signal(sharer, 30, viewer, 40);
    }

    /** The viewer's engine opens the screen it is told of, in the view of handle 50. */
    static UIRTCScreenRendererView openScreen(RTCProcessImpl viewer) throws Exception {
        // openScreen expects to be announced for track 40 at 200x150, the size of the pictures
        // these tests deliver.
        List<JSONObject> events = await(viewer, 1);
        assertEquals("onOpenScreen", events.get(events.size() - 1).getString("type"));
        assertEquals(Arrays.asList(40, 200, 150), Arrays.asList(events.get(0).get("videoTrack"), events.get(0).get("width"), events.get(0).get("height")));
        viewer.sendMessage("{\"type\":\"openScreenStream\",\"peerId\":40}");
        // A screen view of handle 50, bound to the viewer's call 40.
        UIRTCScreenRendererView view = (UIRTCScreenRendererView) UIRTCScreenRendererView.create(50);
        view.setScreenTrack(40);
        return view;
    }

    static RTCProcessImpl sharer() {
        // Both streams are made, but their events are left queued for the caller to drain.
        RTCProcessImpl sharer = new RTCProcessImpl();
        sharer.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        sharer.sendMessage("{\"type\":\"makeScreenStream\",\"peerId\":2}");
        return sharer;
    }

    @Test
    public void aDesktopIsSharedAsTilesOverADataChannelAndShownOnTheOtherSide() throws Exception {
        RTCProcessImpl sharer = sharer(), viewer = new RTCProcessImpl();
        events(sharer);
        connectDesktop(sharer, viewer);

        // the screen capturer starts and captures a picture of 2x2 tiles
        ScreenCaptureConnection screen = sharer.callState.screenConnection;
        screen.start();
        // A 200x150 picture is delivered before the viewer opens the screen.
        screen.deliver(picture(200, 150, 40));
        UIRTCScreenRendererView view = openScreen(viewer);
        assertShows(view, sharer);
        // a second picture: only the changed tiles travel
        screen.deliver(picture(200, 150, 200));
        assertShows(view, sharer);

        // Closing is expected to answer with onCloseScreen from the signalling thread.
        viewer.sendMessage("{\"type\":\"closeScreenStream\",\"peerId\":40}");
        assertEquals(Arrays.asList("onCloseScreen"), types(await(viewer, 1)));
    }

    @Test
    public void aViewerWhoJoinsLateSeesTheScreenAndAfterARestartTheWholeOne() throws Exception {
        RTCProcessImpl sharer = sharer(), viewer = new RTCProcessImpl();
        events(sharer);
        ScreenCaptureConnection screen = sharer.callState.screenConnection;
        // Capture starts before the viewer connects, so the viewer joins a screen that is already
        // being shared.
        screen.start();
        connectDesktop(sharer, viewer);
        screen.deliver(picture(200, 150, 40));
        UIRTCScreenRendererView view = openScreen(viewer);
        assertShows(view, sharer);

        // sharing stops and starts again with a picture that differs in one tile: all its tiles travel anew
        screen.stop();
        // Stopping the capture is expected to close the screen on the viewer's side.
        assertEquals(Arrays.asList("onCloseScreen"), types(await(viewer, 1)));
        screen.start();
        // The same stripes as before, except that the first luma sample, in the top-left tile, is
        // set to 200.
        VideoFrame next = picture(200, 150, 40);
        ((JavaI420Buffer) next.getBuffer()).getDataY().put(0, (byte) 200);
        screen.deliver(next);
        // A new view is opened, and after the restart it must again match the whole picture.
        assertShows(openScreen(viewer), sharer);
    }

    @Test
    public void aVideoViewShowsItsTrackFilledOrFittedAndOnlyWhileVisible() throws Exception {
        RTCProcessImpl peer = new RTCProcessImpl();
        peer.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        // A view of handle 60, 400 by 200, showing the local stream's track 1, mirrored, in mode
        // 2.
        UIRTCVideoRendererView view = (UIRTCVideoRendererView) UIRTCVideoRendererView.create(60);
        view.setBounds(0, 0, 400, 200);
        view.addVideoTrack(1, true);
        view.setMirror(true);
        view.setVideoMode(2);
        VideoRenderer renderer = view.renderer;
        assertTrue(renderer.getMirror());

        // the camera's picture is 640x480: fitted, it is 267 wide in the middle
        peer.callState.videoSource.getCapturerObserver().onFrameCaptured(picture(640, 480, 40));
        shadowOf(Looper.getMainLooper()).idle();
        // Fitted: 640x480 scaled to a height of 200 is about 266.7 wide, which the test expects as
        // 267, centred from 67 to 334.
        assertEquals(Arrays.asList(67, 0, 334, 200), Arrays.asList(renderer.getLeft(), renderer.getTop(), renderer.getRight(), renderer.getBottom()));
        view.setVideoMode(1);
        // Mode 1 fills the whole 400x200 bounds.
        assertEquals(Arrays.asList(0, 0, 400, 200), Arrays.asList(renderer.getLeft(), renderer.getTop(), renderer.getRight(), renderer.getBottom()));

        view.setVisible(false);
        peer.callState.videoSource.getCapturerObserver().onFrameCaptured(picture(640, 480, 40));
        // A frame captured while the view is hidden must not be drawn, so the count stays at 1; it
        // is read without idling the main looper.
        assertEquals(1, renderer.framesRendered);
        view.setVisible(true);
        peer.callState.videoSource.getCapturerObserver().onFrameCaptured(picture(640, 480, 40));
        // Once the view is visible again, the next frame is counted.
        assertEquals(2, renderer.framesRendered);
    }
}
