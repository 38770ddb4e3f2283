/*
 * Shows an alert for one installed app: its icon, a title naming up to three of its permissions, a
 * description chosen by alert level and, when one is loaded, a native ad for that package. Each
 * construction adds one to a stored count of showings not acted on; the close button appears once
 * it reaches five, and opening the app's details settings resets it. setData must run before
 * anything that uses packageName, including both event handlers and onDestroy. The view registers
 * on the event bus when built, refreshes the ad on AdLoadedEvent and hides on AdClosedEvent;
 * hiding with GONE posts HideViewEvent instead of changing its own visibility.
 */
package com.vallenix.security.function.permissionalarm.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

import unnamed.AdClosedEvent;
import unnamed.AppComponent;
import unnamed.AdLoadedEvent;
import unnamed.AdManager;
import unnamed.PermissionUtils;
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

public class PermissionAlertView extends RelativeLayout implements View.OnClickListener, ViewLifecycle {

    public PermissionAlertView(Context context) {
        super(context);
        init();
    }

    public PermissionAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PermissionAlertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private RelativeLayout rootLayout;
    private FrameLayout adContainer;
    private TextView descriptionView;
    private TextView titleView;
    private View adView;
    private ImageView adCover;
    private ImageView adIcon;
    private TextView adTitle;
    private TextView adDesc;
    private ImageView adDownloadButton;

    private ImageView closeButton;

    /**
     * Set by setData; it picks the AdManager instance used for ads and cleanup, filters ad-loaded
     * events and forms the settings URI.
     */
    private String packageName;
    private int alertLevel;
    private List<String> permissions;

    private PrefsStore preferences;

    private DialogCloseListener closeListener;

    private void init() {
        inflate(getContext(), R.layout.layout_permission_alarm_view_add, this);
        // Registered here and unregistered only in onDestroy, so onDestroy must be called once the
        // view is done with; until then the bus keeps delivering events to it.
        SecurityApplication.getEventBus().register(this);
        preferences = AppComponent.getInstance().getPrefs();
        // Every construction counts as one more showing not acted on: the value is incremented and
        // stored before bindViews reads it again, so on the fifth construction from zero it reads
        // 4, stores 5, and the close button shows.
        int showedTime = preferences.getInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", 0);
        preferences.putInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", ++showedTime);
        Logger.log("yyyy", "showedTime: " + showedTime);
        // Runs after preferences is assigned and the count stored, since it reads that count.
        bindViews();
    }

    public void setCloseListener(DialogCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    private void bindViews() {
        ViewUtils.findView(this, R.id.tv_permission_alarm_details).setOnClickListener(this);
        rootLayout = (RelativeLayout) ViewUtils.findView(this, R.id.activity_permission_alarm_dialog_root);
        adContainer = (FrameLayout) ViewUtils.findView(this, R.id.fl_permission_alarm_ad);
        titleView = (TextView) ViewUtils.findView(this, R.id.tv_permission_alarm_title);
        descriptionView = (TextView) ViewUtils.findView(this, R.id.tv_permission_alarm_description);
        closeButton = (ImageView) ViewUtils.findView(this, R.id.iv_close);
        // This read already includes the current showing.
        int showedTime = preferences.getInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", 0);
        // the close button only appears after the alert has been ignored several times
        if (showedTime >= 5) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(this);
            StatisticsHelper.report("f000_permis_close_show");
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    public void setData(String packageName, List<String> permissions) {
        ImageView iconView = (ImageView) ViewUtils.findView(this, R.id.iv_permission_alarm_icon);
        this.packageName = packageName;
        this.permissions = permissions;

        // The level comes from the first permission alone, defaulting to 1 for a null or empty
        // list; both the title and the description use it.
        int alertLevel = 1;
        if (permissions != null && permissions.size() > 0) {
            alertLevel = PermissionUtils.getLevel(permissions.get(0));
        }
        setTitleText(titleView, alertLevel, permissions);
        String content = getContentForLevel(alertLevel);

        this.alertLevel = alertLevel;

        descriptionView.setText(content);
        // If the package cannot be found, the exception is only printed and the app's own logo is
        // shown instead.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getContext().getPackageManager().getPackageInfo(this.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            iconView.setImageResource(R.drawable.app_logo);
        } else {
            iconView.setImageDrawable(packageInfo.applicationInfo.loadIcon(getContext().getPackageManager()));
        }
        updateAdView();
    }

    private void updateAdView() {
        // Looks the ad up through the package's AdManager instance each time, and runs again
        // whenever an AdLoadedEvent for the package arrives. With no ad the root background is
        // removed (resource 0) and the ad container keeps whatever visibility it had.
        if (AdManager.getInstance(packageName).hasAd()) {
            showAd(AdManager.getInstance(packageName).getAd());
            fillAdData(AdManager.getInstance(packageName).getAd());
            showAdContainer();
        } else {
            //clear
            rootLayout.setBackgroundResource(0);
        }
    }

    private void showAd(NativeAd ad) {
        if (ad != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Cleared first so a repeated update replaces the previous ad view instead of adding a
            // second one.
            adContainer.removeAllViews();
            // Each branch inflates a different layout but resets the same fields (adView, adCover,
            // adIcon, adTitle, adDesc, adDownloadButton) that fillAdData then binds, so showAd has
            // to run first. Every layout has a close icon with the same id, handled in onClick.
            if (ad.isAdmobAppInstall()) {
                NativeAppInstallAdView adInstallView = (NativeAppInstallAdView) inflater.inflate(R.layout.layout_permission_alarm_ad_admob_app_install, null);
                adView = adInstallView.findViewById(R.id.ad_container);
                adCover = (ImageView) adInstallView.findViewById(R.id.iv_ad_cover);
                adIcon = (ImageView) adInstallView.findViewById(R.id.iv_ad_icon);
                adTitle = (TextView) adInstallView.findViewById(R.id.tv_ad_title);
                adDesc = (TextView) adInstallView.findViewById(R.id.tv_ad_desc);
                adDownloadButton = (ImageView) adInstallView.findViewById(R.id.btn_ad_download);
                ImageView adCloseButton = (ImageView) ViewUtils.findView(adInstallView, R.id.iv_wifi_state_ad_close);
                adCloseButton.setOnClickListener(this);
                adInstallView.setHeadlineView(adTitle);
                adInstallView.setImageView(adCover);
                adInstallView.setBodyView(adDesc);
                adInstallView.setCallToActionView(adDownloadButton);
                // The app-install view takes the icon image as its icon view, while the content
                // view below registers the same image as its logo view.
                adInstallView.setIconView(adIcon);
                adInstallView.setNativeAd(ad.getAdmobAppInstallAd());
                adContainer.addView(adInstallView);
            } else if (ad.isAdmobContent()) {
                NativeContentAdView contentAdView = (NativeContentAdView) inflater.inflate(R.layout.layout_permission_alarm_ad_admob_content, null);
                adView = contentAdView.findViewById(R.id.ad_container);
                adCover = (ImageView) contentAdView.findViewById(R.id.iv_ad_cover);
                adIcon = (ImageView) contentAdView.findViewById(R.id.iv_ad_icon);
                adTitle = (TextView) contentAdView.findViewById(R.id.tv_ad_title);
                adDesc = (TextView) contentAdView.findViewById(R.id.tv_ad_desc);
                adDownloadButton = (ImageView) contentAdView.findViewById(R.id.btn_ad_download);
                ImageView adCloseButton = (ImageView) ViewUtils.findView(contentAdView, R.id.iv_wifi_state_ad_close);
                adCloseButton.setOnClickListener(this);
                contentAdView.setHeadlineView(adTitle);
                contentAdView.setImageView(adCover);
                contentAdView.setBodyView(adDesc);
                contentAdView.setCallToActionView(adDownloadButton);
                contentAdView.setLogoView(adIcon);
                contentAdView.setNativeAd(ad.getAdmobContentAd());
                adContainer.addView(contentAdView);
            } else {
                // Any other ad uses a plain FrameLayout layout; its views are wired only through
                // AdBinder in fillAdData.
                FrameLayout view = (FrameLayout) inflater.inflate(R.layout.layout_permission_alarm_ad, null);
                adView = view.findViewById(R.id.ad_container);
                adCover = (ImageView) view.findViewById(R.id.iv_ad_cover);
                adIcon = (ImageView) view.findViewById(R.id.iv_ad_icon);
                adTitle = (TextView) view.findViewById(R.id.tv_ad_title);
                adDesc = (TextView) view.findViewById(R.id.tv_ad_desc);
                adDownloadButton = (ImageView) view.findViewById(R.id.btn_ad_download);
                ImageView adCloseButton = (ImageView) ViewUtils.findView(view, R.id.iv_wifi_state_ad_close);
                adCloseButton.setOnClickListener(this);
                adContainer.addView(view);
            }
        }
    }

    private void fillAdData(NativeAd ad) {
        // Does nothing for a null ad, and relies on the fields set by the matching showAd call.
        if (ad != null) {
            Context context = SecurityApplication.getAppContext();
            //填充文案
            AdBinder.bindTitle(ad, adTitle);

            AdBinder.bindBody(ad, adDesc);
            //填充图标
            AdBinder.bindIcon(context, ad, adIcon);
            //填充主图片
            AdBinder.bindCover(context, ad, adCover);

            //填充按钮背景和文字
            AdBinder.bindCallToAction(ad);
            //设置view相关监听
            AdBinder.registerViews(context, ad, ad.getAdObject(), adView, adCover, adIcon, adDesc, adTitle, adDownloadButton);
            //填充广告标识icon
            AdBinder.bindAdMarkIcon(SecurityApplication.getAppContext(), ad);
        }
    }

    private void showAdContainer() {
        adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This button only has a click listener once the count reached five; the click is
            // passed on only if a close listener is set.
            case R.id.iv_close:
                if (closeListener != null) {
                    closeListener.onDialogCloseClicked(v);
                }
                break;
            case R.id.iv_wifi_state_ad_close:
                // Hides just the ad area; the alert itself stays.
                adContainer.setVisibility(View.GONE);
                break;
            case R.id.tv_permission_alarm_details:
                StatEvent event = StatEvent.create();
                event.name = "c000_permis_deal";
                StatReporter.report(event);

                // Opens the system details settings page for the app, hides the alert and resets
                // the count to 0, so the close button is hidden again until five more showings.
                Uri packageURI = Uri.parse("package:" + packageName);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                getContext().startActivity(intent);
                setVisibility(View.GONE);
                preferences.putInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", 0);
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // GONE never reaches the superclass, so the view's own visibility is left unchanged and a
        // HideViewEvent is posted for other code to act on; this is the path taken by the details
        // click and by AdClosedEvent.
        if (visibility == View.GONE) {
            SecurityApplication.getEventBus().post(new HideViewEvent());
        } else {
            super.setVisibility(visibility);
        }
    }

    @Override
    public void onDestroy() {
        SecurityApplication.getEventBus().unregister(this);
        // Releases the ad held for this package, then drops the listener so the view no longer
        // holds it.
        AdManager.getInstance(packageName).release();
        this.closeListener = null;
    }

    public void onEventMainThread(AdLoadedEvent event) {
        Logger.log(AdManager.TAG, "界面收到广告，加载显示");
        // The comparison ignores case; a null packageName, before setData, makes it false.
        if (event.getPackageName().equalsIgnoreCase(packageName)) {
            updateAdView();
        }
    }

    public void onEventMainThread(AdClosedEvent event) {
        NativeAd ad = AdManager.getInstance(packageName).getAd();
        // Hides the view only when the closed ad is the one this package's manager holds now; with
        // no ad held, the event is ignored.
        if (ad != null && ad.getAdId() == event.getAdId()) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Lists, in list order, the names of up to three permissions whose level equals level, joined
     * by commas; permissions at other levels are skipped and the loop stops at the fourth match.
     * For example, with levels [3, 1, 3, 3, 3] and level 3, the first, third and fourth names are
     * used.
     */
    private void setTitleText(TextView titleView, int level, List<String> permissions) {
        StringBuilder permissionNames = new StringBuilder();
        int maxCount = 3;
        int actualCount = 0;
        String lastName = null;
        if (permissions != null) {
            for (String permission : permissions) {
                int permissionLevel = PermissionUtils.getLevel(permission);
                if (permissionLevel == level) {
                    if (actualCount < maxCount) {
                        String permissionName = PermissionUtils.getInstance().getPermissionName(permission);
                        permissionNames.append(permissionName).append(",");
                        lastName = permissionName;
                        actualCount++;
                    } else {
                        break;
                    }
                }
            }
        }
        if (permissionNames.length() > 0) {
            // Removes the trailing comma; a comma at index 0, left when the only name is empty,
            // stays.
            int commaIndex = permissionNames.lastIndexOf(",");
            if (commaIndex > 0) {
                permissionNames.deleteCharAt(commaIndex);
            }
        }

        // Counts every permission in the list, at any level, not only those named.
        int totalCount = permissions != null ? permissions.size() : 0;

        String title = null;
        // Levels 1 and 2 share a format taking the names and the total count; level 3 takes only
        // the names. Any other level leaves the title null, which shows as empty text and skips
        // the colouring below.
        if (level == 1 || level == 2) {
            title = getContext().getString(R.string.permission_alarm_dialog_title_lv1_lv2, permissionNames.toString(), totalCount);
        } else if (level == 3) {
            title = getContext().getString(R.string.permission_alarm_dialog_title_lv3, permissionNames.toString());
        }
        titleView.setText(title);

        // Colours red from the first occurrence of the first permission's name to the end of the
        // last name listed in the title. If either name is missing from the title, indexOf
        // returns -1 and setSpan throws; the catch keeps the plain title.
        if (actualCount > 0 && title != null) {
            try {
                String firstName = PermissionUtils.getInstance().getPermissionName(permissions.get(0));
                int startIndex = title.indexOf(firstName);
                int endIndex = title.indexOf(lastName) + lastName.length();
                SpannableStringBuilder spannable = new SpannableStringBuilder(titleView.getText().toString());
                spannable.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(spannable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getContentForLevel(int level) {
        // Levels outside 1 to 3 fall back to the level-2 description, unlike the title, which
        // stays empty for them.
        int resId = R.string.permission_alarm_dialog_content_lv2;
        if (level == 1) {
            resId = R.string.permission_alarm_dialog_content_lv1;
        } else if (level == 2) {
            resId = R.string.permission_alarm_dialog_content_lv2;
        } else if (level == 3) {
            resId = R.string.permission_alarm_dialog_content_lv3;
        }
        return getContext().getString(resId);
    }

}
