/*
 * Runs a simpler voice-call screen that joins the same kind of room with no matching, timer or
 * server calls. onCreate reads the room details from the Intent, registers TRTCCloudCallback on
 * the shared TRTCCloud, enters the room and wires three buttons: local mute, hang-up and remote
 * mute. Mute states are kept in two boolean fields, and the peer's id is recorded when it joins.
 * Hang-up or the peer leaving calls exitRoom, and the resulting onExitRoom closes the screen.
 */
package com.alvanix.module_rtc;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

public class AudienceActivity extends Activity implements View.OnClickListener {


    private static final String TAG = "AudienceActivity";


    private int mAppId;
    private String mUserId;
    private String mRoomId;
    private String mUserSig;

    private TRTCCloud mCloud;

    private TRTCCloudCallback mTRTCCloudCallback;

    private String mRemoteUserId = null;

    /**
     * Toggled on each tap and passed to the SDK. The buttons' look is not changed.
     */
    private boolean mIsMuteLocal = false;
    private boolean mIsMuteRemote = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the anchor layout. Only the three buttons wired below react to taps.
        setContentView(R.layout.activity_anchor);
        mAppId = getIntent().getIntExtra("app_id", 0);
        mUserId = getIntent().getStringExtra("user_id");
        mRoomId = getIntent().getStringExtra("room_id");
        mUserSig = getIntent().getStringExtra("user_sig");
        mCloud = TRTCCloud.sharedInstance(getApplicationContext());
        mTRTCCloudCallback = new TRTCCloudCallback();
        mCloud.setListener(mTRTCCloudCallback);
        enterRoom();
        findViewById(R.id.tv_voice_local).setOnClickListener(this);
        findViewById(R.id.tv_hangup).setOnClickListener(this);
        findViewById(R.id.tv_voice_remote).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tv_voice_local) {
            mIsMuteLocal = !mIsMuteLocal;
            mCloud.muteLocalAudio(mIsMuteLocal);
        } else if (viewId == R.id.tv_hangup) {
            exitRoom();
        } else if (viewId == R.id.tv_voice_remote) {
            if (TextUtils.isEmpty(mRemoteUserId)) {
                return;
            }
            mIsMuteRemote = !mIsMuteRemote;
            mCloud.muteRemoteAudio(mRemoteUserId, mIsMuteRemote);
        }
    }

    private void enterRoom() {
        if (mCloud == null) {
            return;
        }
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = mAppId;
        params.userId = mUserId;
        params.strRoomId = mRoomId;
        params.userSig = mUserSig;
        // Joins with the anchor role, as AnchorActivity does, so this side also sends audio once
        // onEnterRoom starts the microphone.
        params.role = TRTCCloudDef.TRTCRoleAnchor;
        mCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
    }

    private void exitRoom() {
        // Teardown finishes in onExitRoom, which closes the activity.
        if (mCloud == null) {
            return;
        }
        mCloud.exitRoom();
        mCloud.stopLocalPreview();
        mCloud.stopLocalAudio();
        mCloud.stopPublishing();
        mCloud.stopPublishCDNStream();
    }
    private class TRTCCloudCallback extends TRTCCloudListener {
        @Override
        public void onEnterRoom(long result) {
            if (result > 0) {
                Log.d(TAG, "Enter room succeed");
                if (mCloud != null) {
                    Toast.makeText(AudienceActivity.this, "加入房间成功", Toast.LENGTH_SHORT).show();
                    mCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }
            } else {
                Log.d(TAG, "Enter room failed");
            }
        }

        @Override
        public void onExitRoom(int reason) {
            // Closes the screen for every exit reason.
            finish();
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            if (TextUtils.isEmpty(userId)) {
                return;
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            // Used only as the target of remote mute; no match is reported here.
            mRemoteUserId = userId;
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            // Any peer leaving ends this side's call.
            exitRoom();
        }

    }

}
