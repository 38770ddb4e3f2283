/*
 * An ImageView used as a checkbox. Each click flips the checked state, swaps the on/off icon and
 * notifies an optional listener. The state starts unchecked, but no icon is set until setChecked
 * is first called.
 */
package com.vallenix.security.function.gameaccelerate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.vallenix.security.R;

public class CheckView extends ImageView implements View.OnClickListener {
    private boolean checked = false;
    private CompoundButton.OnCheckedChangeListener changeListener;

    public CheckView(Context context) {
        super(context);
        initView();
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Every constructor registers the view as its own click listener. Calling setOnClickListener
     * elsewhere would replace it and stop the toggling.
     */
    private void initView() {
        setOnClickListener(this);
    }

    /**
     * Only the state and icon change here, with no listener call, so changes made in code are
     * silent and only clicks notify.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        int res = getCheckIconRes(checked);
        setImageResource(res);
    }

    public void setChangeListener(CompoundButton.OnCheckedChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private int getCheckIconRes(boolean isChecked) {
        return isChecked ? R.drawable.ic_check_on: R.drawable.ic_check_off;
    }
    @Override
    public void onClick(View v) {
        setChecked(!checked);
        if (changeListener != null) {
            // null is passed as the button argument because this view is not a CompoundButton, so
            // listeners can rely only on the boolean.
            changeListener.onCheckedChanged(null, checked);
        }
    }
}
