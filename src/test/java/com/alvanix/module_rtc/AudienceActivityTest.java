/*
 * Robolectric tests that start AudienceActivity as 10002, with no token extra and no backend, and
 * check room entry, the mute buttons, hanging up and the peer leaving through the TRTCCloud shared
 * instance and its listener.
 */
package com.alvanix.module_rtc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.trtc.TRTCCloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudienceActivityTest {

    private AudienceActivity mActivity;
    private TRTCCloud mCloud;

    @Before
    public void launch() {
        // Clears the shared instance so this launch and mCloud get a fresh TRTCCloud with no state
        // from the previous test.
        TRTCCloud.destroySharedInstance();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudienceActivity.class)
                .putExtra("app_id", 1400000001).putExtra("user_id", "10002")
                .putExtra("room_id", "room-1").putExtra("user_sig", "sig-10002");
        mActivity = Robolectric.buildActivity(AudienceActivity.class, intent).setup().get();
        mCloud = TRTCCloud.sharedInstance(mActivity);
    }

    @Test
    public void startEntersRoom() {
        assertEquals("加入房间成功", ShadowToast.getTextOfLatestToast());
        assertTrue(mCloud.localAudioStarted);
    }

    @Test
    public void muteButtonsToggleLocalAndOnlyKnownPeer() {
        // With no peer in the room yet, the remote mute button records nothing.
        click(R.id.tv_voice_remote);
        assertTrue(mCloud.remoteAudioMuted.isEmpty());
        click(R.id.tv_voice_local);
        assertTrue(mCloud.localAudioMuted);
        click(R.id.tv_voice_local);
        assertFalse(mCloud.localAudioMuted);

        // Once 10001 has entered, the remote mute button toggles that user's entry between true
        // and false.
        mCloud.listener.onRemoteUserEnterRoom("10001");
        click(R.id.tv_voice_remote);
        assertTrue(mCloud.remoteAudioMuted.get("10001"));
        click(R.id.tv_voice_remote);
        assertFalse(mCloud.remoteAudioMuted.get("10001"));
    }

    @Test
    public void hangingUpFinishes() {
        click(R.id.tv_hangup);
        // Runs the posted room exit before the assertions.
        shadowOf(getMainLooper()).idle();
        assertFalse(mCloud.inRoom);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void peerLeavingFinishes() {
        // A peer leaving finishes the activity once the looper has run.
        mCloud.listener.onRemoteUserLeaveRoom("10001", 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }
}
