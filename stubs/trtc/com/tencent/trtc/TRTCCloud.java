/*
 * Stand-in for the TRTC SDK's TRTCCloud: no audio and no cloud. It answers room entry and exit
 * through the listener on the main thread and keeps in public fields what the calls set. Events of
 * remote users come from the other side of the room: whoever plays that side calls the listener.
 */
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class TRTCCloud {

    private static TRTCCloud sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public TRTCCloudListener listener;
    public boolean inRoom;
    public boolean localAudioStarted;
    public boolean localAudioMuted;
    public final Map<String, Boolean> remoteAudioMuted = new HashMap<>();
    public byte[] lastSEIMsg;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        sInstance = null;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    /**
     * Answers onEnterRoom with the time taken when every id and the signature are given, and with
     * -1 otherwise.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long start = SystemClock.elapsedRealtime();
        boolean entered = params.sdkAppId != 0 && !TextUtils.isEmpty(params.userId)
                && !TextUtils.isEmpty(params.strRoomId) && !TextUtils.isEmpty(params.userSig);
        inRoom = entered;
        mMainHandler.post(() -> {
            if (listener != null) {
                listener.onEnterRoom(entered ? Math.max(1, SystemClock.elapsedRealtime() - start) : -1);
            }
        });
    }

    public void exitRoom() {
        inRoom = false;
        mMainHandler.post(() -> {
            if (listener != null) {
                listener.onExitRoom(0);
            }
        });
    }

    public void startLocalAudio(int quality) {
        localAudioStarted = true;
    }

    public void stopLocalAudio() {
        localAudioStarted = false;
    }

    public void stopLocalPreview() {
    }

    public void stopPublishing() {
    }

    public void stopPublishCDNStream() {
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        remoteAudioMuted.put(userId, mute);
    }

    /**
     * Only a user in a room can send; the message is kept as the last one sent.
     */
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        if (inRoom) {
            lastSEIMsg = data;
        }
        return inRoom;
    }
}
