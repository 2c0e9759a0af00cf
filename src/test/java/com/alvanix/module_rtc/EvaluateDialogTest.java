/*
 * Shows EvaluateDialog in a plain FragmentActivity and idles the main looper so the fragment's
 * view exists. Each test then clicks views inside that view and reads the resource ids of their
 * backgrounds.
 */
package com.alvanix.module_rtc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvaluateDialogTest {

    private FragmentActivity mActivity;
    private EvaluateDialog mDialog;

    @Before
    public void show() {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mDialog = EvaluateDialog.newInstance();
        mDialog.show(mActivity.getSupportFragmentManager(), "evaluate");
        // show commits its fragment transaction asynchronously; without this idle, requireView
        // would throw.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void likeAndUnlikeToggleOwnIconAndResetOther() {
        // Traced: like selects like. Unlike then selects unlike and resets like to normal. Like
        // again resets unlike to normal.
        click(R.id.iv_like);
        assertEquals(R.drawable.ic_like_select, background(R.id.iv_like));
        click(R.id.iv_unlike);
        assertEquals(R.drawable.ic_unlike_select, background(R.id.iv_unlike));
        assertEquals(R.drawable.ic_like_normal, background(R.id.iv_like));
        click(R.id.iv_like);
        assertEquals(R.drawable.ic_unlike_normal, background(R.id.iv_unlike));
    }

    @Test
    public void closeDismissesAndFinishes() {
        click(R.id.iv_close);
        // Runs the dismissal so that isAdded reflects it.
        shadowOf(getMainLooper()).idle();
        assertFalse(mDialog.isAdded());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void reportShowsToast() {
        click(R.id.tv_report);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
    }

    private void click(int id) {
        mDialog.requireView().findViewById(id).performClick();
    }

    private int background(int id) {
        View view = mDialog.requireView().findViewById(id);
        // Gives the resource id the background drawable was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
