/*
 * Shows a switch that turns a VPN-based data protection on or off, and a list of apps whose
 * switches decide which packages go into the blacklist. The on/off state is kept in vpnEnabled and
 * persisted through DataProtectionSettings. toggleVpn either posts a VpnStopEvent to stop the
 * service, or asks for VPN consent through VpnService.prepare; once consent is given, startVpn
 * launches DataProctectVpnService with a blacklist built from the adapter's apps. A mask view is
 * visible only while the VPN is off. onPause saves the adapter state and, if the stored flag is
 * on, relaunches the service as a restart.
 */
package com.vallenix.security.function.dataprotection.activity;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;
import com.vallenix.security.function.dataprotection.service.DataProctectVpnService;

import unnamed.AppListAdapter;
import unnamed.AppSwitchListener;
import unnamed.DataProtectionSettings;
import unnamed.StatEvent;
import unnamed.StatReporter;
import unnamed.VpnStopEvent;
import unnamed.ViewUtils;

public class DataProtectionActivity extends AppCompatActivity implements View.OnClickListener, AppSwitchListener {
    /**
     * The request code of the VPN consent screen, checked again in onActivityResult.
     */
    private static final int VPN_REQUEST_CODE = 100;

    /**
     * Source and store of the persisted enabled flag; it also turns the adapter's apps into the
     * blacklist string passed to the service.
     */
    private DataProtectionSettings settings;

    private Toolbar toolbar;

    private TextView switchView;
    private TextView descView;
    private TextView dealAllView;

    private RecyclerView appListView;
    private AppListAdapter appAdapter;
    private View maskView;

    /**
     * In-memory copy of the enabled flag; it drives the switch UI and the mask, and is written
     * back to settings after each toggle and after a successful consent result.
     */
    private boolean vpnEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_protection);

        initData();
    }

    private void initData() {
        loadSettings();
        initViews();
    }

    private void loadSettings() {
        settings = new DataProtectionSettings(this);
        // Must run before initViews, because updateSwitchUi and updateMaskVisibility read
        // vpnEnabled.
        vpnEnabled = settings.isVpnEnabled();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_collapsing);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.data_protection_title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.icon_back_data_protection);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        switchView = (TextView) ViewUtils.findView(this, R.id.iv_switch);
        descView = (TextView) ViewUtils.findView(this, R.id.tv_desc);
        updateSwitchUi();
        switchView.setOnClickListener(this);

        dealAllView = (TextView) ViewUtils.findView(this, R.id.tv_deal_all);
        dealAllView.setOnClickListener(this);

        appListView = (RecyclerView) ViewUtils.findView(this, R.id.lv_app_list);
        appListView.setEnabled(false);
        appAdapter = new AppListAdapter(this, settings);
        appAdapter.setSwitchListener(this);
        appListView.setLayoutManager(new LinearLayoutManager(this));
        appListView.setAdapter(appAdapter);

        maskView = ViewUtils.findView(this, R.id.v_mask);
        updateMaskVisibility();

        // The same -1 test is used in onDealAllClick and onAppSwitchChanged, so the label always
        // names the action a click would perform.
        if (appAdapter.getCheckState() == -1) {
            dealAllView.setText(R.string.data_protection_all_enable);
        } else {
            dealAllView.setText(R.string.data_protection_all_disable);
        }
    }

    private void updateSwitchUi() {
        // The defaults describe the off state; when vpnEnabled is true, all four resources are
        // swapped for the on state.
        int resBkg = R.drawable.bkg_corner_green;
        int resTxtColor = R.color.white;
        int resTxt = R.string.click_and_open;
        int resDesc = R.string.data_protection_switch_desc;
        if (vpnEnabled) {
            resBkg = R.drawable.bkg_corner_white;
            resTxtColor = R.color.text_data_protection_switch_off;
            resTxt = R.string.click_and_close;
            resDesc = R.string.data_protection_switch_success_desc;
        }
        switchView.setBackgroundResource(resBkg);
        switchView.setTextColor(getResources().getColor(resTxtColor));
        switchView.setText(resTxt);
        descView.setText(resDesc);
    }

    private void updateMaskVisibility() {
        if (vpnEnabled) {
            maskView.setVisibility(View.GONE);
        } else {
            maskView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_switch:
                toggleVpn();
                break;
            case R.id.tv_deal_all:
                onDealAllClick(v);
                break;
        }
    }

    private void onDealAllClick(View v) {
        // A check state of -1 means a click enables all apps and relabels the button to disable;
        // any other state disables all and relabels it to enable.
        if (appAdapter.getCheckState() == -1) {
            enableAllApps();
        } else {
            disableAllApps();
        }
    }

    private void disableAllApps() {
        dealAllView.setText(R.string.data_protection_all_enable);
        appAdapter.disableAll();
    }

    private void enableAllApps() {
        dealAllView.setText(R.string.data_protection_all_disable);
        appAdapter.enableAll();
    }

    /**
     * Turning off takes effect at once: the service handles the VpnStopEvent by closing its
     * interface. When turning on, a non-null intent from prepare means consent is still needed. A
     * null intent, including one left null by a caught exception, starts the VPN directly.
     */
    private void toggleVpn() {
        if (vpnEnabled) {
            vpnEnabled = false;
            updateSwitchUi();
            SecurityApplication.getEventBus().post(new VpnStopEvent());
        } else {
            reportStat("c000_data_on");

            Intent intent = null;
            try {
                intent = VpnService.prepare(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (intent != null) {
                startActivityForResult(intent, VPN_REQUEST_CODE);
            } else {
                startVpn();
            }
        }
        // If the consent screen was opened, vpnEnabled is still false here, so false is stored.
        // onActivityResult later stores true if consent is granted.
        settings.setVpnEnabled(vpnEnabled);
        updateMaskVisibility();
    }

    private void startVpn() {
        // launchVpnService calls prepare again and starts nothing if consent is still missing, yet
        // vpnEnabled is set to true below either way.
        DataProctectVpnService.launchVpnService(SecurityApplication.getAppContext(),
                settings.buildBlackList(appAdapter.getApps()));
        vpnEnabled = true;
        reportStat("c000_data_suc");
        updateSwitchUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case VPN_REQUEST_CODE:
                int resId = R.string.data_protection_open_failed_toast;
                // startVpn sets vpnEnabled to true, so the save on the next line stores true. On
                // refusal nothing is saved here, because toggleVpn already stored false.
                if (resultCode == RESULT_OK) {
                    startVpn();

                    settings.setVpnEnabled(vpnEnabled);
                    resId = R.string.data_protection_open_succeed_toast;
                    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
                    reportStat("c000_data_fail");
                }
                // Refreshed here because toggleVpn set the mask before the consent screen
                // returned.
                updateMaskVisibility();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter state is saved first, so the blacklist built below reflects the latest
        // switches. restarted=true lets an already running service rebuild its interface with that
        // list.
        appAdapter.saveState();
        if (settings.isVpnEnabled()) {
            DataProctectVpnService.launchVpnServiceWithRestart(SecurityApplication.getAppContext(),
                    settings.buildBlackList(appAdapter.getApps()), true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAppSwitchChanged(boolean check) {
        // The check argument is ignored; the label is recomputed from the adapter's overall state.
        if (appAdapter.getCheckState() == -1) {
            dealAllView.setText(R.string.data_protection_all_enable);
        } else {
            dealAllView.setText(R.string.data_protection_all_disable);
        }
    }

    private void reportStat(String event) {
        StatEvent se = StatEvent.create();
        se.name = event;
        StatReporter.report(se);
    }


}
