/*
 * Robolectric tests that start AnchorActivity from intent extras and check its views, its toasts
 * and the public fields of the TRTCCloud shared instance. Peer events are injected by calling the
 * listener the activity registered on that instance. One FansServer on a free loopback port serves
 * the whole class, and rtc.base_url points OkHttpUtils at it. Backend replies come back on another
 * thread, so checks that depend on them poll through waitFor. Purely local effects are asserted
 * right after a click or a looper idle.
 */
package com.alvanix.module_rtc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.trtc.TRTCCloud;

import fans.FansServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * AnchorActivity as user 10001 (a man) against the backend stand-in; the peer's events are
 * delivered through the listener that the activity set on the TRTC stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnchorActivityTest {

    /**
     * Shared by all tests in the class: started before the first test and stopped after the last.
     */
    private static HttpServer sBackend;

    private AnchorActivity mActivity;
    private TRTCCloud mCloud;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Port 0 lets the system choose a free port. The property has to be set before any
        // activity is launched, because the activity sends requests during setup.
        sBackend = FansServer.start(0);
        System.setProperty("rtc.base_url", "http://localhost:" + sBackend.getAddress().getPort());
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop(0);
    }

    @Before
    public void launch() {
        // The default launch has both a signature and a serial number.
        launch("sig-10001", "serial-1");
    }

    private void launch(String userSig, String serialNumber) {
        // Clearing the shared instance makes sharedInstance build a fresh TRTCCloud for each
        // launch, so fields such as inRoom or lastSEIMsg cannot leak from an earlier test or an
        // earlier launch. This must run before buildActivity so the activity and mCloud get the
        // same object.
        TRTCCloud.destroySharedInstance();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnchorActivity.class)
                .putExtra("app_id", 1400000001).putExtra("user_id", "10001").putExtra("token", "token-10001")
                .putExtra("room_id", "room-1").putExtra("user_sig", userSig).putExtra("serial_number", serialNumber);
        mActivity = Robolectric.buildActivity(AnchorActivity.class, intent).setup().get();
        // Returns the instance the activity already created during setup, because sharedInstance
        // keeps the first one it builds.
        mCloud = TRTCCloud.sharedInstance(mActivity);
    }

    @Test
    public void startEntersRoomAndShowsOwnSexIcon() {
        assertEquals("加入房间成功", ShadowToast.getTextOfLatestToast());
        assertTrue(mCloud.localAudioStarted);
        // The own sex icon depends on the backend profile of 10001, so this waits for the reply to
        // arrive.
        waitFor(() -> topIcon(text(R.id.tv_mine)) == R.drawable.ic_mine_man);
    }

    @Test
    public void startWithoutSignatureOrBackendStartsNoAudioAndShowsFailure() {
        // Saved so the finally block can restore it; later tests in the class depend on the real
        // port.
        String backend = System.getProperty("rtc.base_url");
        // Points at port 1 on localhost so that backend calls in this launch fail.
        System.setProperty("rtc.base_url", "http://localhost:1");
        try {
            // Clears the toast from the @Before launch so that waitFor can only be satisfied by a
            // toast from this launch.
            ShadowToast.reset();
            // A null signature makes room entry fail, so local audio never starts.
            launch(null, "serial-1");
            assertFalse(mCloud.localAudioStarted);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertNotEquals("加入房间成功", ShadowToast.getTextOfLatestToast());
            // 0 means topIcon found no top drawable.
            assertEquals(0, topIcon(text(R.id.tv_mine)));
        } finally {
            System.setProperty("rtc.base_url", backend);
        }
    }

    @Test
    public void peerEnteringStartsThreeMinuteLimitThatLeavesRoom() {
        peerEnters("10002");
        assertEquals(View.VISIBLE, text(R.id.tv_show_id).getVisibility());
        // The limit counts down from 03:00. After one second it shows 02:59, and idling three more
        // minutes passes the limit, which exits the room and opens a dialog.
        assertEquals("03:00", text(R.id.tv_time).getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("02:59", text(R.id.tv_time).getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(mCloud.inRoom);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void revealingOnBothSidesLiftsLimitButForgedRevealChangesNothing() throws Exception {
        peerEnters("10002");
        click(R.id.tv_show_id);
        // The reveal goes out as an SEI message. TRTCCloud keeps it only while inRoom, so this
        // also shows the room had been entered.
        JSONObject sent = new JSONObject(new String(mCloud.lastSEIMsg));
        assertEquals("open_id", sent.getString("_method_"));
        assertEquals("10001", sent.getString("user_id"));

        // Sent by 10002 but naming 10003. The activity ignores it, so the wait label and the 03:00
        // timer stay as they were.
        mCloud.listener.onRecvSEIMsg("10002", openId("10003"));
        assertEquals("等待公开", text(R.id.tv_wait_open).getText().toString());
        assertEquals("03:00", text(R.id.tv_time).getText().toString());

        mCloud.listener.onRecvSEIMsg("10002", openId("10002"));
        // Bella comes from the backend profile of 10002, so this waits for it.
        waitFor(() -> text(R.id.tv_other).getText().toString().equals("Bella"));
        assertEquals(R.drawable.ic_mine_woman, topIcon(text(R.id.tv_other)));
        assertEquals("关注TA", text(R.id.tv_wait_open).getText().toString());
        // Once both sides have revealed, the time text is empty, the background is
        // ic_time_no_limit, and four minutes (more than the three-minute limit) pass without
        // leaving the room.
        assertEquals("", text(R.id.tv_time).getText().toString());
        assertEquals(R.drawable.ic_time_no_limit, shadowOf(text(R.id.tv_time).getBackground()).getCreatedFromResId());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("", text(R.id.tv_time).getText().toString());
        assertTrue(mCloud.inRoom);
    }

    @Test
    public void revealingBackAfterPeerLiftsLimit() {
        peerEnters("10002");
        mCloud.listener.onRecvSEIMsg("10002", openId("10002"));
        // After the peer reveals first, the show-id button is hidden and tv_open_id is the way to
        // reveal back.
        assertEquals(View.GONE, text(R.id.tv_show_id).getVisibility());
        click(R.id.tv_open_id);
        assertEquals("已公开", text(R.id.tv_open_id).getText().toString());
        assertFalse(text(R.id.tv_open_id).isEnabled());
        assertEquals("", text(R.id.tv_time).getText().toString());
        assertEquals("关注TA", text(R.id.tv_wait_open).getText().toString());
        assertTrue(text(R.id.tv_wait_open).isEnabled());
    }

    @Test
    public void revealingBackAfterPeerWhenMatchFailedLiftsLimit() {
        // With no serial number, the match request fails and its "no serial number" message is
        // toasted. peerEnters can't be used here because it waits for the match-success toast.
        launch("sig-10001", null);
        mCloud.listener.onRemoteUserEnterRoom("10002");
        waitFor(() -> "no serial number".equals(ShadowToast.getTextOfLatestToast()));
        mCloud.listener.onRecvSEIMsg("10002", openId("10002"));
        click(R.id.tv_open_id);
        // The limit is lifted even though the match request failed.
        assertEquals(R.drawable.ic_time_no_limit, shadowOf(text(R.id.tv_time).getBackground()).getCreatedFromResId());
    }

    @Test
    public void followingPeerDisablesButtonAndBackendErrorIsShown() {
        peerEnters("10002");
        mCloud.listener.onRecvSEIMsg("10002", openId("10002"));
        click(R.id.tv_wait_open);
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已关注", text(R.id.tv_wait_open).getText().toString());
        assertFalse(text(R.id.tv_wait_open).isEnabled());

        // 10009 has no backend profile, so loading it toasts "unknown user".
        peerEnters("10009");
        mCloud.listener.onRecvSEIMsg("10009", openId("10009"));
        waitFor(() -> "unknown user".equals(ShadowToast.getTextOfLatestToast()));
        // Clears that toast so the next waitFor is satisfied only by the follow request's own
        // failure.
        ShadowToast.reset();
        click(R.id.tv_wait_open);
        waitFor(() -> "unknown user".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("关注TA", text(R.id.tv_wait_open).getText().toString());
    }

    @Test
    public void muteButtonsToggleLocalAndOnlyKnownPeer() {
        // Before any peer has entered, the remote mute button stays unselected and mutes nobody.
        click(R.id.tv_voice_remote);
        assertFalse(text(R.id.tv_voice_remote).isSelected());
        assertTrue(mCloud.remoteAudioMuted.isEmpty());
        click(R.id.tv_voice_local);
        assertTrue(text(R.id.tv_voice_local).isSelected() && mCloud.localAudioMuted);
        click(R.id.tv_voice_local);
        assertFalse(text(R.id.tv_voice_local).isSelected() || mCloud.localAudioMuted);

        peerEnters("10002");
        click(R.id.tv_voice_remote);
        assertTrue(text(R.id.tv_voice_remote).isSelected() && mCloud.remoteAudioMuted.get("10002"));
    }

    @Test
    public void hangingUpWithoutPeerFinishes() {
        click(R.id.tv_hangup);
        // The room exit is answered through a post to the main looper, which this idle runs.
        shadowOf(getMainLooper()).idle();
        assertFalse(mCloud.inRoom);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void hangingUpAfterPeerShowsEvaluateDialogWhoseCloseFinishes() {
        peerEnters("10003");
        mCloud.listener.onRecvSEIMsg("10003", openId("10003"));
        waitFor(() -> text(R.id.tv_other).getText().toString().equals("Chen"));
        click(R.id.tv_hangup);
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the sex icon from the profile fetched for 10003.
        assertEquals(R.drawable.ic_mine_man, topIcon(dialog.findViewById(R.id.tv_other)));
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void peerLeavingShowsEvaluateDialogWhoseContinueFinishes() {
        peerEnters("10002");
        // The leave reason 0 is passed through to the activity; the test does not depend on its
        // meaning.
        mCloud.listener.onRemoteUserLeaveRoom("10002", 0);
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_continue).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void reportShowsToast() {
        click(R.id.tv_report);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits for the match-success toast, which follows the match request, then clears toasts so
     * later checks see only new ones.
     */
    private void peerEnters(String userId) {
        mCloud.listener.onRemoteUserEnterRoom(userId);
        waitFor(() -> "匹配成功".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * Builds the same shape as the message checked at the reveal above. userId is inserted
     * unescaped, so it must contain no quote or backslash.
     */
    private static byte[] openId(String userId) {
        return ("{\"_method_\":\"open_id\",\"user_id\":\"" + userId + "\"}").getBytes();
    }

    private TextView text(int id) {
        return mActivity.findViewById(id);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    /**
     * Index 1 of the relative compound drawables is the top one. The result is the resource id it
     * was created from, or 0 when there is no top drawable.
     */
    private static int topIcon(TextView view) {
        Drawable top = view.getCompoundDrawablesRelative()[1];
        return top == null ? 0 : shadowOf(top).getCreatedFromResId();
    }

    /**
     * Backend answers arrive on OkHttp's thread and are posted to the main looper, which this runs.
     */
    private static void waitFor(BooleanSupplier done) {
        // Up to 500 rounds of a 10 ms sleep, about five seconds plus idle time. The sleep gives
        // OkHttp's thread time to post its result, and idle runs whatever has been posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        // Fails if the condition is still false once the rounds run out.
        assertTrue(done.getAsBoolean());
    }
}
