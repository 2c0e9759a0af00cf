/*
 * Runs one side of a two-person voice call in an RTC room and gates identity reveal and following
 * behind a time limit. onCreate reads the call details from the Intent, registers
 * TRTCCloudCallback on the shared TRTCCloud, enters the room as anchor and loads the local user's
 * profile. When the peer joins, the callback records mRemoteUserId and calls matchSuccess, which
 * reports the match and starts a three-minute countdown. Reveals travel as SEI messages; once both
 * mIsMineOpenId and mIsOtherOpenId are set, checkAllOpenId drops the countdown. Every exit path
 * (hang-up, countdown end, peer leaving) goes through exitRoom, and onExitRoom then either
 * finishes or shows the evaluation dialog.
 */
package com.alvanix.module_rtc;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.gson.Gson;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnchorActivity extends Activity implements View.OnClickListener {


    private static final String TAG = "AnchorActivity";

    private int mAppId;
    /**
     * Sent as the token on every HTTP call (getUserInfo, matchSuccess, follow).
     */
    private String mToken;
    private String mUserId;
    private String mRoomId;
    private String mUserSig;
    /**
     * Identifies this match to the server; only matchSuccess sends it.
     */
    private String mSerialNumber;

    /**
     * Set to null in onDestroy, after which enterRoom and exitRoom return at once.
     */
    private TRTCCloud mCloud;

    private TRTCCloudCallback mTRTCCloudCallback;

    /**
     * Stays null until onRemoteUserEnterRoom. It sets the target of follow and of remote mute, and
     * onExitRoom uses it to choose between finishing and showing the dialog.
     */
    private String mRemoteUserId = null;

    private TextView mTvOther, mTvWaitOpen, mTvMine, mTvOpenId, mTvShowId, mTvTime;

    /**
     * Filled only when the peer's profile loads, which happens after the peer reveals.
     * showEvaluateDialog treats "1" as male and anything else, null included, as female.
     */
    private String mOtherSex;
    /**
     * Created only when matchSuccess succeeds. It is cancelled and cleared in checkAllOpenId,
     * onExitRoom and onDestroy.
     */
    private CountDownTimer mCountDownTimer;

    private boolean mIsMineOpenId = false;
    private boolean mIsOtherOpenId = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anchor);
        // A missing app_id extra gives 0.
        mAppId = getIntent().getIntExtra("app_id", 0);
        mUserId = getIntent().getStringExtra("user_id");
        mToken = getIntent().getStringExtra("token");
        mRoomId = getIntent().getStringExtra("room_id");
        mUserSig = getIntent().getStringExtra("user_sig");
        mSerialNumber = getIntent().getStringExtra("serial_number");
        mCloud = TRTCCloud.sharedInstance(getApplicationContext());
        mTRTCCloudCallback = new TRTCCloudCallback();
        // The listener is registered before enterRoom so that the onEnterRoom result reaches
        // TRTCCloudCallback.
        mCloud.setListener(mTRTCCloudCallback);
        enterRoom();

        View rootView = findViewById(R.id.root_view);
        mTvOther = findViewById(R.id.tv_other);
        mTvWaitOpen = findViewById(R.id.tv_wait_open);
        mTvMine = findViewById(R.id.tv_mine);
        mTvOpenId = findViewById(R.id.tv_open_id);
        mTvShowId = findViewById(R.id.tv_show_id);
        mTvTime = findViewById(R.id.tv_time);
        findViewById(R.id.tv_report).setOnClickListener(this);
        findViewById(R.id.tv_rule).setOnClickListener(this);
        findViewById(R.id.iv_shrink).setOnClickListener(this);
        mTvShowId.setOnClickListener(this);
        mTvWaitOpen.setOnClickListener(this);
        mTvOpenId.setOnClickListener(this);
        findViewById(R.id.tv_voice_local).setOnClickListener(this);
        findViewById(R.id.tv_hangup).setOnClickListener(this);
        findViewById(R.id.tv_voice_remote).setOnClickListener(this);
        // The window draws behind the system bars. The insets listener below pads the root view by
        // the bar and cutout heights so content stays clear of them, and it returns the insets
        // unconsumed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(0, inset.top, 0, inset.bottom); //设置状态栏，底部沉浸
            return insets;
        });

        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
// change navigation icon colors
        windowInsetsController.setAppearanceLightNavigationBars(false);
        // true sends the profile to the local avatar (mTvMine) instead of the peer's.
        getUserInfo(mUserId, true);
    }


    /**
     * Left empty, so the back key does nothing. The screen is left through hang-up, the end of the
     * call or the evaluation dialog.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        if (mCloud != null) {
            mTRTCCloudCallback = null;
            mCloud = null;
        }
        TRTCCloud.destroySharedInstance();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The rule and shrink branches do nothing. Report only shows a toast.
        int viewId = view.getId();
        if (viewId == R.id.tv_report) {
            Toast.makeText(this, "举报成功", Toast.LENGTH_SHORT).show();
        } else if (viewId == R.id.tv_rule) {

        } else if (viewId == R.id.iv_shrink) {

        } else if (viewId == R.id.tv_wait_open) {
            follow();
        } else if (viewId == R.id.tv_show_id || viewId == R.id.tv_open_id) {
            // Builds {"_method_":"open_id","user_id":mUserId}, the shape onRecvSEIMsg on the peer
            // side parses and checks against the sender.
            Map<String, String> data = new HashMap<>();
            data.put("_method_", "open_id");
            data.put("user_id", mUserId);
            String json = new Gson().toJson(data);
            // mIsMineOpenId is whatever sendSEIMsg returns, so a failed send leaves this side
            // counted as not revealed and the buttons as they were, to be tapped again.
            mIsMineOpenId = mCloud.sendSEIMsg(json.getBytes(), 1);
            if (!mIsMineOpenId) {
                return;
            }
            // Swaps the single show-id button for the follow and reveal pair.
            mTvWaitOpen.setVisibility(View.VISIBLE);
            mTvOpenId.setVisibility(View.VISIBLE);
            mTvShowId.setVisibility(View.GONE);

            // Shown disabled while waiting for the peer to reveal too. A peer who has already
            // revealed keeps the follow button.
            if (!mIsOtherOpenId) {
                mTvWaitOpen.setText("等待公开");
                mTvWaitOpen.setAlpha(0.3f);
                mTvWaitOpen.setEnabled(false);
            }

            mTvOpenId.setText("已公开");
            mTvOpenId.setAlpha(0.3f);
            mTvOpenId.setEnabled(false);
            checkAllOpenId();
        } else if (viewId == R.id.tv_voice_local) {
            // The button's selected state is the mute flag. Each tap flips it and passes the new
            // value to the SDK.
            view.setSelected(!view.isSelected());
            mCloud.muteLocalAudio(view.isSelected());
        } else if (viewId == R.id.tv_hangup) {
            exitRoom();
        } else if (viewId == R.id.tv_voice_remote) {
            // Ignored until a peer has joined, since there is no user to mute.
            if (TextUtils.isEmpty(mRemoteUserId)) {
                return;
            }
            view.setSelected(!view.isSelected());
            mCloud.muteRemoteAudio(mRemoteUserId, view.isSelected());
        }
    }

    /**
     * Joins as anchor in the audio-call scene. The outcome arrives later in onEnterRoom, which
     * starts the microphone.
     */
    private void enterRoom() {
        if (mCloud == null) {
            return;
        }
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = mAppId;
        params.userId = mUserId;
        params.strRoomId = mRoomId;
        params.userSig = mUserSig;
        params.role = TRTCCloudDef.TRTCRoleAnchor;
        mCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
    }

    private void exitRoom() {
        // Reached from hang-up, the countdown's onFinish and the peer leaving. onExitRoom then
        // handles the rest of the teardown and the screen change.
        if (mCloud == null) {
            return;
        }
        mCloud.exitRoom();
        mCloud.stopLocalPreview();
        mCloud.stopLocalAudio();
        mCloud.stopPublishing();
        mCloud.stopPublishCDNStream();
    }

    /**
     * Sends a GET to /fans with userNumber and the token, then parses the body into UserInfoBean.
     * isMine picks the view: sex "1" gives the male icon and any other value the female icon. For
     * the peer it also stores the sex and shows the username.
     */
    private void getUserInfo(String userId, boolean isMine) {
        Log.d(TAG, "getUserInfo: user_id ==>> " + userId);
        Map<String, Object> params = new HashMap<>();
        params.put("userNumber", userId);
        OkHttpUtils.getInstance().getX("/fans", mToken, params, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                UserInfoBean userInfoBean = new Gson().fromJson(data, UserInfoBean.class);
                if (isMine) {
                    if (userInfoBean.getSex().equals("1")) {//男
                        mTvMine.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_mine_man, 0, 0);
                    } else {
                        mTvMine.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_mine_woman, 0, 0);
                    }
                } else {
                    mOtherSex = userInfoBean.getSex();
                    if (userInfoBean.getSex().equals("1")) {//男
                        mTvOther.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_mine_man, 0, 0);
                    } else {
                        mTvOther.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_mine_woman, 0, 0);
                    }
                    mTvOther.setText(userInfoBean.getUsername());
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                // On failure only the server message is shown; the avatar keeps its layout
                // default.
                Toast.makeText(AnchorActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called once the peer joins. Only a successful report shows the show-id button and starts the
     * countdown. On failure there is no time limit and no reveal button.
     */
    private void matchSuccess() {
        Map<String, Object> params = new HashMap<>();
        params.put("serialNumber", mSerialNumber);
        OkHttpUtils.getInstance().getX("/fans/matchSuccess", mToken, params, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                Toast.makeText(AnchorActivity.this, "匹配成功", Toast.LENGTH_SHORT).show();
                mTvShowId.setVisibility(View.VISIBLE);
                startCountDownTimer();
            }

            @Override
            public void onFailure(String code, String msg) {
                Toast.makeText(AnchorActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts /fans/follow for the current peer. This is reachable only through tv_wait_open, which
     * onRecvSEIMsg enables after the peer reveals. On success the button is disabled as followed.
     */
    private void follow() {
        Map<String, Object> params = new HashMap<>();
        params.put("userNumber", mRemoteUserId);
        OkHttpUtils.getInstance().postX("/fans/follow", mToken, params, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                Toast.makeText(AnchorActivity.this, "关注成功", Toast.LENGTH_SHORT).show();
                mTvWaitOpen.setText("已关注");
                mTvWaitOpen.setAlpha(0.3f);
                mTvWaitOpen.setEnabled(false);
            }

            @Override
            public void onFailure(String code, String msg) {
                Toast.makeText(AnchorActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startCountDownTimer() {
        // 180000 ms is three minutes, with a tick every 1000 ms. Reaching zero ends the call
        // through exitRoom.
        mCountDownTimer = new CountDownTimer(180000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // millisInHour is the remainder below one hour. For example, 125400 ms gives
                // minutes 2 and seconds 5400 / 1000 = 5, shown as "02:05".
                long millisInHour = millisUntilFinished % (1000 * 60 * 60);
                long minutes = millisInHour / (1000 * 60);
                long seconds = millisInHour % (1000 * 60) / 1000;
                String minuteStr = minutes < 10 ? "0" + minutes : "" + minutes;
                String secondStr = seconds < 10 ? "0" + seconds : "" + seconds;
                mTvTime.setText(minuteStr + ":" + secondStr);
            }

            @Override
            public void onFinish() {
                exitRoom();
            }
        }.start();
    }

    private void showEvaluateDialog() {
        // Builds a plain Dialog from dialog_evaluate that neither back nor an outside touch can
        // cancel. It is left only through close or continue, and both of these dismiss it and
        // finish the activity.
        View dialogLayout = View.inflate(this, R.layout.dialog_evaluate, null);
        Dialog  evaluateDialog = new Dialog(this);
        evaluateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏（最好放在setContentView之前）
        evaluateDialog.setContentView(dialogLayout);
        evaluateDialog.setCancelable(false);
        evaluateDialog.setCanceledOnTouchOutside(false);
        evaluateDialog.show();
        // The window attributes are changed after show(): full width, wrap height, pinned to the
        // bottom, with a transparent ColorDrawable background.
        Window window = evaluateDialog.getWindow();
        WindowManager.LayoutParams params =
                window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable());
        TextView tvOther = dialogLayout.findViewById(R.id.tv_other);
        if ("1".equals(mOtherSex)) {//男
            tvOther.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_mine_man, 0, 0);
        } else {
            tvOther.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_mine_woman, 0, 0);
        }
        dialogLayout.findViewById(R.id.tv_report).setOnClickListener(v -> {
            Toast.makeText(this, "举报成功", Toast.LENGTH_SHORT).show();
        });
        dialogLayout.findViewById(R.id.iv_close).setOnClickListener(v -> {
            evaluateDialog.dismiss();
            finish();
        });
        dialogLayout.findViewById(R.id.tv_continue).setOnClickListener(v -> {
            evaluateDialog.dismiss();
            //继续匹配
            finish();
        });
    }

    /**
     * Acts only once both sides have revealed. It then ends the time limit by clearing the time
     * text and cancelling the countdown, if one was started.
     */
    private void checkAllOpenId() {//检测双方是否都公开身份
        if (mIsMineOpenId && mIsOtherOpenId) {
            mTvOpenId.setEnabled(false);
            mTvOpenId.setText("已公开");
            mTvOpenId.setAlpha(0.3f);
            mTvTime.setText("");
            mTvTime.setBackgroundResource(R.drawable.ic_time_no_limit);
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
        }
    }

    /**
     * SDK events arrive here and update the same fields and views as the click handlers.
     */
    private class TRTCCloudCallback extends TRTCCloudListener {
        @Override
        public void onEnterRoom(long result) {
            // Any positive result counts as success and starts speech-quality local audio. Other
            // values only log, and the microphone stays off.
            if (result > 0) {
                Log.d(TAG, "Enter room succeed");
                if (mCloud != null) {
                    Toast.makeText(AnchorActivity.this, "加入房间成功", Toast.LENGTH_SHORT).show();
                    mCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }
            } else {
                Log.d(TAG, "Enter room failed");
            }
        }

        @Override
        public void onExitRoom(int reason) {
            // Stops the time limit if it is still running, so onFinish cannot fire exitRoom again
            // after the room is gone.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
                mTvTime.setText("");
            }
            // With no peer yet there is nothing to rate, so the screen closes. Otherwise the
            // evaluation dialog takes over.
            if (TextUtils.isEmpty(mRemoteUserId)) {//对方还没进入房间
                finish();
            } else {
                showEvaluateDialog();
            }
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            // Only checks the id; availability changes do not affect the UI.
            if (TextUtils.isEmpty(userId)) {
                return;
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            // Each remote entry overwrites the peer id and reports a new match.
            mRemoteUserId = userId;
            matchSuccess();
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            // Any peer leaving ends this side's call too.
            exitRoom();
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            // Decodes with the platform default charset. Text that is not JSON, or that lacks
            // _method_ or user_id, throws JSONException and is only logged.
            String message = new String(data);
            try {
                JSONObject jsonObject = new JSONObject(message);
                if (jsonObject.getString("_method_").equals("open_id")) {//对方已公开身份
                    String openUserId = jsonObject.getString("user_id");
                    // The user_id in the payload must equal the SEI sender. For example, a message
                    // from "B" carrying user_id "C" is dropped.
                    if (TextUtils.isEmpty(userId) || !TextUtils.equals(userId, openUserId)) {
                        Log.d(TAG, "onRecvSEIMsg: user_id does not match sender");
                        return;
                    }
                    // Loads the peer's name and sex icon, and fills mOtherSex for the dialog.
                    getUserInfo(userId, false);
                    mIsOtherOpenId = true;

                    mTvWaitOpen.setVisibility(View.VISIBLE);
                    mTvOpenId.setVisibility(View.VISIBLE);
                    mTvShowId.setVisibility(View.GONE);

                    mTvWaitOpen.setText("关注TA");
                    mTvWaitOpen.setAlpha(1f);
                    mTvWaitOpen.setEnabled(true);

                    // This resets the reveal button to enabled even if this side has already
                    // revealed. checkAllOpenId below disables it again in that case, so the call
                    // must stay last.
                    mTvOpenId.setText("公开身份");
                    mTvOpenId.setAlpha(1f);
                    mTvOpenId.setEnabled(true);
                    checkAllOpenId();
                }
            } catch (JSONException e) {
                Log.d(TAG, "onRecvSEIMsg: message ==>> " + e.getMessage());
            }
        }
    }

}
