/*
 * Stand-in for the TRTC SDK's TRTCCloudListener: the callbacks that module_rtc overrides.
 */
package com.tencent.trtc;

public abstract class TRTCCloudListener {

    public void onEnterRoom(long result) {
    }

    public void onExitRoom(int reason) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }

    public void onRemoteUserEnterRoom(String userId) {
    }

    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    public void onRecvSEIMsg(String userId, byte[] data) {
    }
}
