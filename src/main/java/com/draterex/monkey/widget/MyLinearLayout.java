package com.draterex.monkey.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A touch outside the edit field takes its focus away and hides the keyboard, so the scroll view
 * doesn't jump back to the field.
 */
public class MyLinearLayout extends LinearLayout {

    private ScrollView mParentScrollview;
    private EditText mEditText;

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The scroll view takes the focus itself when the edit field gives it up, rather than handing
     * it on to its first focusable child, which would be the edit field again.
     */
    public void setParentScrollview(ScrollView scrollView) {
        mParentScrollview = scrollView;
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }

    public void setEditText(EditText editText) {
        mEditText = editText;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mEditText != null && mEditText.hasFocus()) {
            Rect rect = new Rect();
            mEditText.getHitRect(rect);
            if (!rect.contains((int) ev.getX(), (int) ev.getY())) {
                if (mParentScrollview != null) {
                    mParentScrollview.requestFocus();
                }
                mEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
