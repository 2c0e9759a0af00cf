/*
 * Stand-in for the TRTC SDK's TRTCCloudDef (the real SDK is native code driven by Tencent's cloud
 * and can't run here): only the parameters and constants that module_rtc uses.
 */
package com.tencent.trtc;

public class TRTCCloudDef {

    public static final int TRTCRoleAnchor = 1;
    public static final int TRTC_APP_SCENE_AUDIOCALL = 1;
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1;

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String strRoomId;
        public String userSig;
        public int role;
    }
}
