/*
 * Finds three text buttons, keep, pause and never, once inflation finishes and sends clicks on all
 * three to one listener, which receives the clicked view.
 */
package com.vallenix.security.function.permissionalarm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenix.security.R;

import unnamed.ViewUtils;

public class CloseConfirmView extends RelativeLayout {

    public CloseConfirmView(Context context) {
        super(context);
    }

    public CloseConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloseConfirmView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CloseConfirmView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set only in onFinishInflate, so they stay null if the view is built in code rather than
     * inflated with children tv_keep, tv_pause and tv_never.
     */
    private TextView keepButton;
    private TextView pauseButton;
    private TextView neverButton;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * Needs inflation to have finished, since it uses the bound buttons; a null listener is
     * ignored, leaving earlier click listeners in place.
     */
    public void setListener(CloseConfirmListener listener){
        if(listener != null){
            keepButton.setOnClickListener(listener);
            pauseButton.setOnClickListener(listener);
            neverButton.setOnClickListener(listener);
        }
    }

    private void bindViews(){
        keepButton = (TextView) ViewUtils.findView(this, R.id.tv_keep);
        pauseButton = (TextView) ViewUtils.findView(this, R.id.tv_pause);
        neverButton = (TextView) ViewUtils.findView(this, R.id.tv_never);
    }
    /**
     * Adds nothing to View.OnClickListener; setListener accepts only this type.
     */
    public interface CloseConfirmListener extends View.OnClickListener{

    }
}
