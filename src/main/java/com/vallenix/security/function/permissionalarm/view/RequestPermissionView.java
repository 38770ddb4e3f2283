/*
 * Shows a permission request prompt that names the app, with cancel and OK buttons forwarded to a
 * RequestPermissionListener. OK calls onOk, reports a click stat and then calls onDone; cancel
 * calls onCancel and then onDone. A stat for the prompt being shown is reported during
 * construction, and both stat events derive their entrance value from showTime.
 */
package com.vallenix.security.function.permissionalarm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenix.security.R;

import unnamed.ViewLifecycle;
import unnamed.RequestPermissionListener;
import unnamed.StatReporter;
import unnamed.StatEvent;
import unnamed.ViewUtils;

public class RequestPermissionView extends RelativeLayout implements View.OnClickListener, ViewLifecycle {
    private RequestPermissionListener listener;

    /**
     * Set through setShowTime and read only by the two stat reports.
     */
    private int showTime;

    public RequestPermissionView(Context context) {
        super(context);
        initView();
    }

    public RequestPermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RequestPermissionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setListener(RequestPermissionListener listener) {
        this.listener = listener;
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_app_permission_request, this);

        bindViews();
        reportRequestShown();
    }

    private void bindViews() {
        TextView desc = (TextView) ViewUtils.findView(this, R.id.tv_app_permission_request_desc);
        TextView cancel = (TextView) ViewUtils.findView(this, R.id.tv_app_permission_request_cancel);
        TextView ok = (TextView) ViewUtils.findView(this, R.id.tv_app_permission_request_ok);

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        String appName = getContext().getString(R.string.app_name);
        // The request string takes the app name as its format argument.
        desc.setText(getContext().getString(R.string.request_app_permission_content, appName));
    }

    @Override
    public void onClick(View v) {
        // Only the cancel and OK buttons are wired to this listener, and any other id is ignored.
        switch (v.getId()) {
            case R.id.tv_app_permission_request_cancel:
                reportCancelClicked();
                break;
            case R.id.tv_app_permission_request_ok:
                reportOkClicked();
                break;
        }
    }

    private void reportOkClicked() {
        if (listener != null) {
            listener.onOk();
        }

        reportOkStats();

        // listener.onDone() follows both buttons: after onOk() and the stats on ok, and after
        // onCancel() on cancel. Without a listener the callbacks are skipped, but the ok stats are
        // still reported.
        notifyListenerDone();
    }

    private void notifyListenerDone() {
        if (listener != null) {
            listener.onDone();
        }
    }

    /**
     * Unlike OK, cancel reports no stat event and only calls the listener's onCancel and then
     * onDone.
     */
    private void reportCancelClicked() {
        if (listener != null) {
            listener.onCancel();
        }

        notifyListenerDone();
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    /**
     * This view holds no bus registration or other resources, so there is nothing to release.
     */
    @Override
    public void onDestroy() {
    }

    private void reportOkStats() {
        StatEvent statEvent = StatEvent.create();
        statEvent.name = "c000_permis_clickenable";
        // A showTime of 1 maps to entrance "1", and any other value, such as 0, 2 or 5, maps to
        // "2".
        statEvent.entrance = String.valueOf(showTime == 1 ? 1 : 2);
        statEvent.remark = getContext().getString(R.string.remark_permission_ok);
        StatReporter.report(statEvent);
    }

    private void reportRequestShown() {
        StatEvent statEvent = StatEvent.create();
        statEvent.name = "f000_permis_getpermission";
        // Uses the same showTime-to-entrance mapping as reportOkStats.
        statEvent.entrance = String.valueOf(showTime == 1 ? 1 : 2);
        statEvent.remark = getContext().getString(R.string.remark_permission_request_show);
        StatReporter.report(statEvent);
    }
}
