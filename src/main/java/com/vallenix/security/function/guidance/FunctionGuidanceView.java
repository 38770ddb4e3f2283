/*
 * Shows three feature cards in a ViewPager with a page indicator, as an overlay. On each attach it
 * inflates the cards and orders them by user type: existing user, new user whose ad ids contain
 * "applovin_int", or any other new user. It then installs the cards in the pager, reports the
 * first card shown, and binds each card's two buttons. A page change updates currentIndex and the
 * indicator and reports the card's id: 1 for app lock, 2 for WiFi, 3 for system apps. Once
 * scrolling stops, the current card is activated and the others are deactivated. "All know" stores
 * a preference, posts a GuidanceCloseEvent and removes this view from its parent; "go use" opens
 * the card's feature.
 */
package com.vallenix.security.function.guidance;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;
import com.vallenix.security.function.applock.activity.AppLockPreActivity;
import com.vallenix.security.function.systemappuninstall.SystemAppScanActivity;
import com.vallenix.security.wifi.wifiswitch.WifiSwitchDetector;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdConfig;
import unnamed.AppComponent;
import unnamed.GuidanceCardHelper;
import unnamed.GuidanceCloseEvent;
import unnamed.GuidancePagerAdapter;
import unnamed.Logger;
import unnamed.StatEvent;
import unnamed.StatReporter;
import unnamed.WifiStateHelper;

public class FunctionGuidanceView extends RelativeLayout implements ViewPager.OnPageChangeListener {

    private RelativeLayout container;
    private ViewPager viewPager;
    private FunctionGuidanceIndicator indicator;
    //Card
    private View applockCard;
    private View wifiCard;
    private View systemAppCard;
    //Card item
    private TextView applockDesc;
    private TextView applockAllKnow;
    private TextView applockGoUse;

    private TextView wifiDesc;
    private TextView wifiAllKnow;
    private TextView wifiGoUse;

    private TextView systemAppDesc;
    private TextView systemAppAllKnow;
    private TextView systemAppGoUse;

    private GuidancePagerAdapter pagerAdapter;

    private List<View> pages;

    private int currentIndex = 0;

    private WifiStateHelper wifiState;
    private WifiSwitchDetector wifiSwitchDetector;
	
	public FunctionGuidanceView(Context context) {
        super(context);
        // The constructor only inflates the layout into this view; the child views are looked up
        // in onAttachedToWindow.
        inflate(getContext(), R.layout.activity_function_guidance, this);
    }
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach. A re-attached view rebuilds its cards and adapter, and the pager
        // goes back to currentIndex.
        initViews();
        reportCardShown();//Report when init show first card
        // The listeners must be bound after initViews because each attach inflates new card views.
        bindClickListeners();
    }
	

    private void initViews() {
        container = (RelativeLayout) findViewById(R.id.rl_container);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indicator = (FunctionGuidanceIndicator) findViewById(R.id.indicator);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        applockCard = inflater.inflate(R.layout.function_guidance_applock, null);
        wifiCard = inflater.inflate(R.layout.function_guidance_wifi_auto_scan, null);
        systemAppCard = inflater.inflate(R.layout.function_guidance_system_app_stop, null);

        applockDesc = (TextView) applockCard.findViewById(R.id.card_tv_desc);
        // This lets a long description scroll inside its card.
        applockDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        applockAllKnow = (TextView) applockCard.findViewById(R.id.tv_all_know);
        applockGoUse = (TextView) applockCard.findViewById(R.id.tv_go_use);

        wifiDesc = (TextView) wifiCard.findViewById(R.id.card_tv_desc);
        wifiDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        wifiAllKnow = (TextView) wifiCard.findViewById(R.id.tv_all_know);
        wifiGoUse = (TextView) wifiCard.findViewById(R.id.tv_go_use);

        systemAppDesc = (TextView) systemAppCard.findViewById(R.id.card_tv_desc);
        systemAppDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        systemAppAllKnow = (TextView) systemAppCard.findViewById(R.id.tv_all_know);
        systemAppGoUse = (TextView) systemAppCard.findViewById(R.id.tv_go_use);

        pages = new ArrayList<>();
        // 按用户类型排列卡片
        if (!isNewUser()) {
            pages.add(applockCard);
            pages.add(wifiCard);
            pages.add(systemAppCard);
        } else if (hasApplovinInterstitial()) { //New User TYPE3
            pages.add(systemAppCard);
            pages.add(applockCard);
            pages.add(wifiCard);
        } else { //New User TYPE2
            pages.add(wifiCard);
            pages.add(applockCard);
            pages.add(systemAppCard);
        }

        pagerAdapter = new GuidancePagerAdapter(pages);

        viewPager.setAdapter(pagerAdapter);
        // The jump is not animated, so a re-attached pager opens directly at the stored page.
        viewPager.setCurrentItem(currentIndex, false);
        viewPager.setOnPageChangeListener(this);
        // setTotal runs first because setCurrent clamps against the number of dots already
        // present.
        indicator.setTotal(pages.size());
        indicator.setCurrent(currentIndex);

        wifiState = WifiStateHelper.getInstance();
        wifiSwitchDetector = WifiSwitchDetector.getInstance();
    }
	
	public void refreshCards() {
        updateCardVisibility();
    }

    private void updateCardVisibility() {
        int currentItem = viewPager.getCurrentItem();

        // The current card is activated first; the loop below then deactivates every other card.
        GuidanceCardHelper.activateCard(pages.get(currentItem));

        for (int i = 0; i < pages.size(); ++i) {
            if (i != currentItem) {
                GuidanceCardHelper.deactivateCard(pages.get(i));
            }
        }
    }
	
	private void reportCardShown() {
        if (!isNewUser()) {//Old User
            reportGuideEvent("f000_guide_card_show", String.valueOf(1));
        } else if (hasApplovinInterstitial()) {//TYPE3
            reportGuideEvent("f000_guide_card_show", String.valueOf(3));
        } else {//Type 2
            reportGuideEvent("f000_guide_card_show", String.valueOf(2));
        }
    }
	
	@Override
    public void onPageScrollStateChanged(int state) {
        // Cards are switched only once the pager is idle, so they are never toggled in the middle
        // of a swipe.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            updateCardVisibility();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // setCurrentIndex ignores out-of-range positions, while the indicator gets the raw
        // position and clamps it itself.
        setCurrentIndex(position);
        indicator.setCurrent(position);

        if (!isNewUser()) { //Old User
            // For existing users the order is app lock, WiFi, system apps, so index + 1 is already
            // the card id.
            reportGuideEvent("f000_guide_card_show", String.valueOf(currentIndex + 1));
        } else if (hasApplovinInterstitial()) { //TYPE3
            if (currentIndex == 0) {
                reportGuideEvent("f000_guide_card_show", String.valueOf(3));
            } else if (currentIndex == 1) {
                reportGuideEvent("f000_guide_card_show", String.valueOf(1));
            } else if (currentIndex == 2) {
                reportGuideEvent("f000_guide_card_show", String.valueOf(2));
            }
        } else { //Type 2
            if (currentIndex == 0) {
                reportGuideEvent("f000_guide_card_show", String.valueOf(2));
            } else if (currentIndex == 1) {
                reportGuideEvent("f000_guide_card_show", String.valueOf(1));
            } else if (currentIndex == 2) {
                reportGuideEvent("f000_guide_card_show", String.valueOf(3));
            }
        }
    }

    private void setCurrentIndex(int position) {
        // Positions outside the pages list, and repeats of the current index, leave the stored
        // index unchanged.
        if (position < 0 || position > pages.size() - 1 || currentIndex == position) {
            return;
        }
        currentIndex = position;
    }
	
	private void bindClickListeners() {
        applockAllKnow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportGuideEvent("c000_guide_card_allknow", String.valueOf(1));//Applock All know click
                // The three "all know" buttons each write the same flag, report their own card id,
                // and close the overlay the same way.
                AppComponent.getInstance().getPrefs().putBoolean("function_guidance_all_know_click", true);
                SecurityApplication.getEventBus().post(new GuidanceCloseEvent()); // Notify page closed
                ((ViewGroup) getParent()).removeView(FunctionGuidanceView.this); // Close page
            }
        });
        applockGoUse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportGuideEvent("c000_guide_card_use", String.valueOf(1));//Applock Go use click
                Intent intent = new Intent(getContext(), AppLockPreActivity.class);
                getContext().startActivity(intent);
            }
        });
        wifiAllKnow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportGuideEvent("c000_guide_card_allknow", String.valueOf(2));//Wifi All know click
                AppComponent.getInstance().getPrefs().putBoolean("function_guidance_all_know_click", true);
                SecurityApplication.getEventBus().post(new GuidanceCloseEvent()); // Notify page closed
                ((ViewGroup) getParent()).removeView(FunctionGuidanceView.this); // Close page
            }
        });
        wifiGoUse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportGuideEvent("c000_guide_card_use", String.valueOf(2));//Wifi Go use click
                // If WiFi is on, detection runs at once; if it is off, the user is sent to system
                // settings instead.
                if (wifiState.isWifiEnabled()) {
                    wifiSwitchDetector.detect();
                } else { // WiFi开关是OFF状态
                    // GINGERBREAD_MR1 is API 10, so API 11 and above open the general settings
                    // screen and older versions open the wireless settings.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        getContext().startActivity(new Intent(
                                Settings.ACTION_SETTINGS));
                    } else {
                        getContext().startActivity(new Intent(
                                Settings.ACTION_WIRELESS_SETTINGS));
                    }
                }
            }
        });
        systemAppAllKnow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportGuideEvent("c000_guide_card_allknow", String.valueOf(3));//SystemApp All Know click
                AppComponent.getInstance().getPrefs().putBoolean("function_guidance_all_know_click", true);
                SecurityApplication.getEventBus().post(new GuidanceCloseEvent()); // Notify page closed
                ((ViewGroup) getParent()).removeView(FunctionGuidanceView.this); // Close page
            }
        });
        systemAppGoUse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportGuideEvent("c000_guide_card_use", String.valueOf(3)); // SystemApp Go use click
                Intent intent = new Intent(getContext(), SystemAppScanActivity.class);
                getContext().startActivity(intent);
            }
        });
    }
	
	
	/**
     * 判断是否是新用户
     */
    private boolean isNewUser() {
        long installTime = AdConfig.getInstance().getInstallTime();
        // A user counts as new while the install time falls within AdConfig's new-user period.
        return AdConfig.isWithinNewUserPeriod(installTime);
    }

    private boolean hasApplovinInterstitial() {
        String positionAppIds = AdConfig.getInstance().getPositionAppIds();
        // Null or empty ids return false; otherwise the result is true only when the string
        // contains "applovin_int".
        if (TextUtils.isEmpty(positionAppIds)) {
            return false;
        }
        if (positionAppIds != null && positionAppIds.contains("applovin_int")) {
            return true;
        }
        return false;
    }

	private void reportGuideEvent(String eventId, String entrance) {
        // The entrance field carries the card id or the user-type number passed in by the caller.
        Logger.log("FunctionGuidanceActivity", "id = " + eventId + " , entrance = " + entrance);
        StatEvent event = StatEvent.create();
        event.name = eventId;
        event.entrance = entrance;
        StatReporter.report(event);
    }
	
}
