/*
 * Builds a merged permission alert that shows one app icon per addData call in a row, with a title
 * carrying the icon count, and can show a native ad below it. Each construction increments a
 * not-handled counter stored in PrefsStore. The details button opens the system application
 * settings and resets that counter to 0, and the close button appears only once the counter
 * reaches 5. The view registers on the event bus when constructed and unregisters in onDestroy. In
 * between, an AdLoadedEvent for the last added package fills the ad container, and a matching
 * AdClosedEvent asks for the view to be hidden through setVisibility, which turns GONE into a
 * HideViewEvent.
 */
package com.vallenix.security.function.permissionalarm.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import unnamed.AdClosedEvent;
import unnamed.AppComponent;
import unnamed.AdLoadedEvent;
import unnamed.AdManager;
import unnamed.HideViewEvent;
import unnamed.DialogCloseListener;
import unnamed.ViewLifecycle;
import unnamed.PrefsStore;
import unnamed.StatReporter;
import unnamed.StatEvent;
import unnamed.StatisticsHelper;
import unnamed.NativeAd;
import unnamed.Logger;
import unnamed.ViewUtils;
import unnamed.AdBinder;

public class PermissionMergeAlertView extends RelativeLayout implements View.OnClickListener, ViewLifecycle {
    private RelativeLayout rootLayout;
    private FrameLayout adContainer;
    private TextView titleView;
    private LinearLayout logoLayout;
    private TextView descView;
    private ImageView rightArrow;
    private ImageView leftArrow;
    private ImageView closeButton;

    private DialogCloseListener closeListener;

    private PrefsStore prefs;
    /**
     * Set to true in recordShowTimes. addData hides the left margin view of the icon it adds while
     * this is true and then clears it, so only the leftmost icon lacks that gap.
     */
    private boolean firstLogo; // is this the first logo to add

    /**
     * Replaced on each addData call, so it holds the most recent package. showAd, onDestroy and
     * both event handlers look up AdManager by this value.
     */
    private String packageName;

    /**
     * This field and the ad asset fields below are filled by addAdView and read by bindAdData.
     * They are overwritten each time an ad is shown.
     */
    private View adView;
    private ImageView adCover;
    private ImageView adIcon;
    private TextView adTitle;
    private TextView adDesc;
    private ImageView adDownload;

    public PermissionMergeAlertView(Context context) {
        super(context);
        initView();
    }

    public PermissionMergeAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PermissionMergeAlertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_permission_alarm_view_merge, this);
        SecurityApplication.getEventBus().register(this);

        // Must run before bindViews: it assigns prefs and writes the counter, and bindViews reads
        // both for the close button check. In the reverse order prefs would still be null there.
        recordShowTimes();

        bindViews();
    }

    private void recordShowTimes() {
        firstLogo = true;
        prefs = AppComponent.getInstance().getPrefs();
        int showedTime = prefs.getInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", 0);
        // The pre-increment makes the stored and logged value include this showing. For example, a
        // stored 4 becomes 5, which bindViews then treats as reaching the close button threshold.
        prefs.putInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", ++showedTime);
        Logger.log("yyyy", "showedTime: " + showedTime);
    }

    private void bindViews() {
        TextView detailsBtn = (TextView) ViewUtils.findView(this, R.id.tv_permission_alarm_details);
        detailsBtn.setOnClickListener(this);

        rootLayout = (RelativeLayout) ViewUtils.findView(this, R.id.activity_permission_alarm_dialog_root);
        adContainer = (FrameLayout) ViewUtils.findView(this, R.id.fl_permission_alarm_ad);
        titleView = (TextView) ViewUtils.findView(this, R.id.tv_permission_alarm_title);
        logoLayout = (LinearLayout) ViewUtils.findView(this, R.id.ll_permission_alarm_merge_logo);
        descView = (TextView) ViewUtils.findView(this, R.id.tv_permission_alarm_desc);
        rightArrow = (ImageView) ViewUtils.findView(this, R.id.iv_permission_alarm_right_arrow);
        leftArrow = (ImageView) ViewUtils.findView(this, R.id.iv_permission_alarm_left_arrow);

        Resources res = getResources();
        // The line2 string takes the app name as its format argument.
        String desc = String.format(res.getString(R.string.no_new_permissions_line2), res.getString(R.string.app_name));
        descView.setText(desc);

        closeButton = (ImageView) ViewUtils.findView(this, R.id.iv_close);
        // Reads the count that recordShowTimes just wrote. A count of 4 keeps the button GONE,
        // while 5 or more makes it visible, routes its clicks to onClick and reports
        // f000_permis_close_show on every such show.
        int notDealTime = prefs.getInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", 0);
        if (notDealTime >= 5) { // shows close btn after showed 5 times
            closeButton.setVisibility(VISIBLE);
            closeButton.setOnClickListener(this);
            StatisticsHelper.report("f000_permis_close_show");
        } else {
            closeButton.setVisibility(GONE);
        }
    }

    public void setCloseListener(DialogCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Appends one icon for packageName to the row and refreshes the title and arrows from the new
     * child count. Each call adds another icon and replaces packageName, so call it once per
     * package.
     */
    public void addData(String packageName) {
        Logger.log(AdManager.TAG, "addData");
        this.packageName = packageName;
        PackageInfo pi = null;
        try {
            // Flag 0 requests no extra package data. An unknown package is caught and leaves pi
            // null, and the icon then falls back to the app's own logo.
            pi = getContext().getPackageManager().getPackageInfo(this.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Inflated with this view as parent only to get layout params, since attachToRoot is
        // false. The item is attached to logoLayout below.
        LinearLayout logoItem = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_permission_logo_merge, this, false);
        ImageView userLogo = (ImageView) ViewUtils.findView(logoItem, R.id.iv_permission_logo_merge_icon);
        if (pi == null) {
            userLogo.setImageResource(R.drawable.app_logo);
        } else {
            userLogo.setImageDrawable(pi.applicationInfo.loadIcon(getContext().getPackageManager()));
        }

        if (firstLogo) {
            View marginView = ViewUtils.findView(logoItem, R.id.v_permission_logo_merge_left_margin);
            marginView.setVisibility(GONE);
            firstLogo = !firstLogo;
        }
        logoLayout.addView(logoItem);
        // The count comes from logoLayout's children, to which addData appends one item per call,
        // and it feeds both the title and the arrow rule.
        int count = logoLayout.getChildCount();

        // refresh title
        titleView.setText(getResources().getString(R.string.no_new_permissions_line1, count));

        // refresh arrows
        if (count > 5) { // arrows show only logos > 5
            // Example: the fifth icon leaves both arrows INVISIBLE, which keeps their space in the
            // layout, and the sixth icon makes them VISIBLE.
            rightArrow.setVisibility(VISIBLE);
            leftArrow.setVisibility(VISIBLE);
        } else {
            rightArrow.setVisibility(INVISIBLE);
            leftArrow.setVisibility(INVISIBLE);
        }
    }

    /**
     * Called only from the AdLoadedEvent handler. When an ad is available it builds the view for
     * the ad's type, binds the assets and then reveals the container; otherwise it clears the root
     * background with resource 0.
     */
    private void showAd() {
        Logger.log(AdManager.TAG, "showAd");
        AdManager adManager = AdManager.getInstance(packageName);
        boolean hasAd = adManager.hasAd();
        Logger.log(AdManager.TAG, "hasAd" + hasAd);
        if (adManager.hasAd()) {
            NativeAd nativeAd = adManager.getAd();
            // addAdView must come first, because it fills the asset fields that bindAdData then
            // binds.
            addAdView(nativeAd);
            bindAdData(nativeAd);
            showAdContainer();
        } else {
            rootLayout.setBackgroundResource(0);
        }
    }

    /**
     * Picks one of three layouts by ad type. The two AdMob formats use the SDK's native ad views,
     * which have their asset views set before setNativeAd is called; any other ad uses a plain
     * FrameLayout layout. Each branch clears adContainer first, so a second loaded ad replaces the
     * first rather than stacking. A null ad leaves the container and fields unchanged.
     */
    private void addAdView(NativeAd nativeAd) {
        if (nativeAd != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            adContainer.removeAllViews();
            if (nativeAd.isAdmobAppInstall()) {
                NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) inflater.inflate(R.layout.layout_permission_alarm_ad_admob_app_install, null);
                adView = appInstallAdView.findViewById(R.id.ad_container);
                adCover = (ImageView) appInstallAdView.findViewById(R.id.iv_ad_cover);
                adIcon = (ImageView) appInstallAdView.findViewById(R.id.iv_ad_icon);
                adTitle = (TextView) appInstallAdView.findViewById(R.id.tv_ad_title);
                adDesc = (TextView) appInstallAdView.findViewById(R.id.tv_ad_desc);
                adDownload = (ImageView) appInstallAdView.findViewById(R.id.btn_ad_download);

                // 广告关闭按钮
                ImageView adCloseButton = (ImageView) ViewUtils.findView(appInstallAdView, R.id.iv_wifi_state_ad_close);
                // The ad's own close button goes to onClick, which hides only adContainer and
                // leaves the alert itself in place.
                adCloseButton.setOnClickListener(this);
                appInstallAdView.setHeadlineView(adTitle);
                appInstallAdView.setImageView(adCover);
                appInstallAdView.setBodyView(adDesc);
                appInstallAdView.setCallToActionView(adDownload);
                appInstallAdView.setIconView(adIcon);
                appInstallAdView.setNativeAd(nativeAd.getAdmobAppInstallAd());

                adContainer.addView(appInstallAdView);
            } else if (nativeAd.isAdmobContent()) {
                NativeContentAdView contentAdView = (NativeContentAdView) inflater.inflate(R.layout.layout_permission_alarm_ad_admob_content, null);
                adView = contentAdView.findViewById(R.id.ad_container);
                adCover = (ImageView) contentAdView.findViewById(R.id.iv_ad_cover);
                adIcon = (ImageView) contentAdView.findViewById(R.id.iv_ad_icon);
                adTitle = (TextView) contentAdView.findViewById(R.id.tv_ad_title);
                adDesc = (TextView) contentAdView.findViewById(R.id.tv_ad_desc);
                adDownload = (ImageView) contentAdView.findViewById(R.id.btn_ad_download);

                // 广告关闭按钮
                ImageView adCloseButton = (ImageView) ViewUtils.findView(contentAdView, R.id.iv_wifi_state_ad_close);
                adCloseButton.setOnClickListener(this);

                contentAdView.setHeadlineView(adTitle);
                contentAdView.setImageView(adCover);
                contentAdView.setBodyView(adDesc);
                contentAdView.setCallToActionView(adDownload);
                contentAdView.setLogoView(adIcon);
                contentAdView.setNativeAd(nativeAd.getAdmobContentAd());

                adContainer.addView(contentAdView);
            } else {
                FrameLayout adLayout = (FrameLayout) inflater.inflate(R.layout.layout_permission_alarm_ad, null);
                adView = adLayout.findViewById(R.id.ad_container);

                adCover = (ImageView) adLayout.findViewById(R.id.iv_ad_cover);
                adIcon = (ImageView) adLayout.findViewById(R.id.iv_ad_icon);
                adTitle = (TextView) adLayout.findViewById(R.id.tv_ad_title);
                adDesc = (TextView) adLayout.findViewById(R.id.tv_ad_desc);
                adDownload = (ImageView) adLayout.findViewById(R.id.btn_ad_download);

                // 广告关闭按钮
                ImageView adCloseButton = (ImageView) ViewUtils.findView(adLayout, R.id.iv_wifi_state_ad_close);
                adCloseButton.setOnClickListener(this);

                adContainer.addView(adLayout);
            }
        }
    }

    private void bindAdData(NativeAd nativeAd) {
        if (nativeAd != null) {
            Context context = SecurityApplication.getAppContext();
            AdBinder.bindTitle(nativeAd, adTitle);
            AdBinder.bindBody(nativeAd, adDesc);
            AdBinder.bindIcon(context, nativeAd, adIcon);
            AdBinder.bindCover(context, nativeAd, adCover);
            AdBinder.bindCallToAction(nativeAd);
            // registerViews receives the root and every asset view that addAdView just created, so
            // this must follow addAdView for the same ad.
            AdBinder.registerViews(context, nativeAd, nativeAd.getAdObject(), adView, adCover, adIcon, adDesc, adTitle, adDownload);
            AdBinder.bindAdMarkIcon(SecurityApplication.getAppContext(), nativeAd);
        }
    }

    private void showAdContainer() {
        adContainer.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Three ids are handled: close defers to closeListener, details leads to settings and
        // hides the view, and the ad close button hides only the ad container. Any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.iv_close:
                // Without a listener, a click on the close button has no effect.
                if (closeListener != null) {
                    closeListener.onDialogCloseClicked(v);
                }
                break;
            case R.id.tv_permission_alarm_details:
                // report C000 按钮点击
                StatEvent statEvent = StatEvent.create();
                statEvent.name = "c000_permis_deal";
                StatReporter.report(statEvent);

                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                getContext().startActivity(intent);
                // This goes through the override below, so it posts a HideViewEvent rather than
                // hiding the view directly.
                setVisibility(GONE);

                // 处理过，次数重置为0
                prefs.putInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", 0);
                break;
            case R.id.iv_wifi_state_ad_close:
                adContainer.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // GONE is never applied to this view here. A HideViewEvent is posted on the event bus
        // instead, and the view keeps its current state. Every other value passes straight
        // through.
        if (visibility == GONE) {
            SecurityApplication.getEventBus().post(new HideViewEvent());
        } else {
            super.setVisibility(visibility);
        }
    }

    private void reportMergeStats() {
        StatEvent statEvent = StatEvent.create();
        statEvent.name = "t000_permis_merge";
        // Reports the icon count at call time, for example the value "3" after three addData
        // calls.
        statEvent.value = String.valueOf(logoLayout.getChildCount());
        statEvent.remark = getContext().getString(R.string.remark_permission_merge);
        StatReporter.report(statEvent);
    }

    @Override
    public void onDestroy() {
        // Unregisters the same view that initView registered on the event bus. The merge
        // statistics report the icon count at the moment of destruction.
        SecurityApplication.getEventBus().unregister(this);
        // Looks up AdManager by the last added package name, the same key showAd used.
        AdManager.getInstance(packageName).release();
        reportMergeStats();
        // After this, a close click no longer reaches the former listener.
        closeListener = null;
    }

    public void onEventMainThread(AdLoadedEvent event) {
        Logger.log(AdManager.TAG, "界面收到广告，加载显示");
        // Reacts only to ads for the current packageName, compared ignoring case. Before any
        // addData call, packageName is null and equalsIgnoreCase(null) returns false, so the event
        // is ignored.
        if (event.getPackageName().equalsIgnoreCase(packageName)) {
            Logger.log(AdManager.TAG, "ad from event :" + event.getAdId());
            showAd();
        }
    }

    public void onEventMainThread(AdClosedEvent event) {
        NativeAd nativeAd = AdManager.getInstance(packageName).getAd();
        // Only a close event for the ad currently held for this package hides the view. If no ad
        // is held, the event is ignored.
        if (nativeAd != null && nativeAd.getAdId() == event.getAdId()) { // match
            setVisibility(GONE);
        }
    }
}
