/*
 * Shows the post-call rating sheet as a DialogFragment, pinned full width to the bottom of the
 * screen. onCreateView inflates dialog_evaluate, onViewCreated routes every button to onClick, and
 * onStart sizes the window once the dialog exists. Like and unlike act as mutually exclusive
 * toggles, using each view's selected state and swapping background drawables. Close and continue
 * both dismiss the sheet and finish the host activity.
 */
package com.alvanix.module_rtc;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class EvaluateDialog extends DialogFragment implements View.OnClickListener {

    private ImageView mIvUnlike, mIvLike;
    /**
     * The arguments Bundle is empty; nothing is read from it later.
     */
    public static EvaluateDialog newInstance(){
        EvaluateDialog dialog = new EvaluateDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_evaluate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvOther = view.findViewById(R.id.tv_other);
        mIvUnlike = view.findViewById(R.id.iv_unlike);
        mIvLike = view.findViewById(R.id.iv_like);
        view.findViewById(R.id.tv_report).setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        mIvUnlike.setOnClickListener(this);
        mIvLike.setOnClickListener(this);
        view.findViewById(R.id.tv_continue).setOnClickListener(this);
        view.findViewById(R.id.tv_find).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() == null){
            return;
        }
        Window window = getDialog().getWindow();
        if(window == null){
            return;
        }
        WindowManager.LayoutParams params =
                window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_report) {
            Toast.makeText(getContext(), "举报成功", Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.iv_close) {
            dismiss();
            // requireActivity throws if the fragment is no longer attached.
            requireActivity().finish();
        } else if (view.getId() == R.id.iv_unlike) {
            // Tapping unlike toggles its own icon and always resets like to normal, unselected.
            view.setSelected(!view.isSelected());
            if (view.isSelected()) {
                mIvUnlike.setBackgroundResource(R.drawable.ic_unlike_select);
            } else {
                mIvUnlike.setBackgroundResource(R.drawable.ic_unlike_normal);
            }
            mIvLike.setBackgroundResource(R.drawable.ic_like_normal);
            mIvLike.setSelected(false);
        } else if (view.getId() == R.id.iv_like) {
            // Mirror of unlike: toggles like and always resets unlike to normal, unselected.
            view.setSelected(!view.isSelected());
            if (view.isSelected()) {
                mIvLike.setBackgroundResource(R.drawable.ic_like_select);
            } else {
                mIvLike.setBackgroundResource(R.drawable.ic_like_normal);
            }
            mIvUnlike.setBackgroundResource(R.drawable.ic_unlike_normal);
            mIvUnlike.setSelected(false);
        } else if (view.getId() == R.id.tv_continue) {
            //继续匹配
            dismiss();
            // Continue behaves the same as close: it dismisses the sheet and finishes the
            // activity.
            requireActivity().finish();
        } else if (view.getId() == R.id.tv_find) {
            //找TA
        }
    }


}
