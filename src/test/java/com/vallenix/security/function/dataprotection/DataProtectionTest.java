/*
 * Robolectric tests of the data protection screen and its VPN service, run against four installed
 * fake apps and an active mobile connection. A custom shadow of VpnService.Builder records which
 * packages the service allows and returns a real temp-file descriptor as the interface, so tests
 * can check both the list and whether the service closed it. Screen tests click switches, then
 * read the started service's intent extras and the saved settings; service tests start the service
 * directly with a black list. setUp resets the shadow's static state and the prepare result before
 * each test.
 */
package com.vallenix.security.function.dataprotection;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.function.dataprotection.activity.DataProtectionActivity;
import com.vallenix.security.function.dataprotection.service.DataProctectVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.DataProtectionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataProtectionTest.BuilderShadow.class)
public class DataProtectionTest {
    /** The system side of VpnService.Builder: the allowed apps and the interface it establishes. */
    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        /**
         * Static, so it outlives each Builder and each test; it fills in call order, which lets
         * tests compare it with the black list's order.
         */
        static List<String> allowed = new ArrayList<>();
        static ParcelFileDescriptor established;
        @RealObject
        VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // as the real method does, so such a package never reaches the list.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
            allowed.add(pkg);
            return real;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Opening a temp file gives a valid descriptor, and its validity later shows whether
            // the service closed it.
            established = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY);
            return established;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BuilderShadow.allowed.clear();
        BuilderShadow.established = null;
        // A null prepare result means consent is already given, so tests not about consent go
        // straight from the switch to starting the service.
        ShadowVpnService.setPrepareResult(null);
        install("com.example.alpha", Manifest.permission.INTERNET);
        install("com.example.beta", Manifest.permission.INTERNET);
        install("com.example.gamma", Manifest.permission.INTERNET);
        // With three apps asking for INTERNET and one asking only for CAMERA, the screen's list is
        // expected to hold 3 items.
        install("com.example.offline", Manifest.permission.CAMERA);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected mobile network as the active one for any code that checks the
        // connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Emptying the queue of started services lets each test's getNextStartedService see only
        // the starts that test triggers.
        while (shadowOf(app).getNextStartedService() != null) {
            // drops what the app's start asked for
        }
    }

    private void install(String pkg, String permission) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = new String[]{permission};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ActivityController<DataProtectionActivity> controller;

    private DataProtectionActivity open() {
        controller = Robolectric.buildActivity(DataProtectionActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.lv_app_list);
        // A RecyclerView creates no row views until it is measured and laid out; the fixed 1000 by
        // 2000 pixel layout gives the rows room, so toggleApp can find their view holders.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return controller.get();
    }

    private static void toggleApp(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.lv_app_list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // works only after open() has run the layout.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sw_app).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DataProctectVpnService startService(Intent intent) {
        // create() followed by one start command with start id 1, as the system does for a first
        // startService.
        return Robolectric.buildService(DataProctectVpnService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void switchingOnCutsThePickedAppsOffMobileDataAndSwitchingOffStops() throws Exception {
        DataProtectionActivity activity = open();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.lv_app_list)).getAdapter().getItemCount());
        assertEquals("Enable all", text(activity, R.id.tv_deal_all));
        // The all button reads Enable all while no app is picked and Disable all once the first
        // two are picked.
        toggleApp(activity, 0);
        toggleApp(activity, 1);
        assertEquals("Disable all", text(activity, R.id.tv_deal_all));

        activity.findViewById(R.id.iv_switch).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // The black list travels as one semicolon-joined string extra in list order, here alpha
        // then beta.
        List<String> blackList = Arrays.asList(started.getStringExtra("extra_black_list").split(";"));
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta"), blackList);
        assertTrue(new DataProtectionSettings(app).isVpnEnabled());
        assertEquals("Turn off", text(activity, R.id.iv_switch));

        startService(started);
        // The service passes exactly the black-listed packages, in the same order, to
        // addAllowedApplication, so only those apps go through the VPN interface.
        assertEquals(blackList, BuilderShadow.allowed);
        ParcelFileDescriptor tun = BuilderShadow.established;
        assertNotNull(tun);

        // The service tells the user when a blocked app comes to the front.
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // gamma comes to the front first and alpha after a 2.5 s pause; only alpha is on the black
        // list, so the expected toast names alpha.
        moveToFront(usm, "com.example.gamma");
        Thread.sleep(2500);
        moveToFront(usm, "com.example.alpha");
        // Polls at most 40 times, 100 ms apart, about 4 s, and idles the main looper each round so
        // a toast posted to it gets shown; the loop ends at the first toast.
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Mobile data of com.example.alpha is blocked", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.iv_switch).performClick();
        // Switching off must close the interface: the FileDescriptor of a closed
        // ParcelFileDescriptor is no longer valid.
        assertFalse(tun.getFileDescriptor().valid());
        assertFalse(new DataProtectionSettings(app).isVpnEnabled());
        assertEquals("Turn on", text(activity, R.id.iv_switch));
    }

    static void moveToFront(UsageStatsManager usm, String pkg) {
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setClass(pkg + ".Main").setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    @Test
    public void enableAllAndDisableAllFollowTheCheckState() {
        DataProtectionActivity activity = open();
        activity.findViewById(R.id.tv_deal_all).performClick();
        assertEquals("Disable all", text(activity, R.id.tv_deal_all));
        activity.findViewById(R.id.iv_switch).performClick();
        // After Enable all, all three listed apps are in the extra, so splitting it at semicolons
        // gives 3 parts.
        assertEquals(3, shadowOf(app).getNextStartedService().getStringExtra("extra_black_list").split(";").length);

        activity.findViewById(R.id.tv_deal_all).performClick();
        assertEquals("Enable all", text(activity, R.id.tv_deal_all));
        // Leaving the screen saves the switches and restarts the service with the new list.
        shadowOf(app).clearStartedServices();
        controller.pause();
        Intent restart = shadowOf(app).getNextStartedService();
        // With nothing picked, the extra is an empty string rather than missing.
        assertEquals("", restart.getStringExtra("extra_black_list"));
        assertTrue(restart.getBooleanExtra("extra_is_restart", false));
        assertFalse(new DataProtectionSettings(app).isAppBlocked("com.example.alpha"));
    }

    @Test
    public void theConsentPathSavesNothingUntilTheUserAgrees() {
        // A non-null prepare result means consent is needed, so the switch is expected to start
        // that intent for a result and start no service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        DataProtectionActivity activity = open();
        toggleApp(activity, 2);
        activity.findViewById(R.id.iv_switch).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.CONSENT", consent.getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(new DataProtectionSettings(app).isVpnEnabled());

        // A cancelled answer must show the failure toast and leave both the service and the saved
        // setting untouched.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Data protection could not be turned on", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(new DataProtectionSettings(app).isVpnEnabled());

        activity.findViewById(R.id.iv_switch).performClick();
        // The prepare result is cleared before the OK answer arrives; after OK, the service starts
        // with gamma, the only app picked, and the setting is saved.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertEquals("Data protection is on", ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.gamma", shadowOf(app).getNextStartedService().getStringExtra("extra_black_list"));
        assertTrue(new DataProtectionSettings(app).isVpnEnabled());
    }

    @Test
    public void anUninstalledPackageInTheBlackListLeavesTheOthersAllowed() {
        Intent intent = new Intent(app, DataProctectVpnService.class);
        // com.example.gone is not installed, so the shadow's lookup throws for it, yet alpha and
        // beta are still added, so the service handles that failure per package.
        intent.putExtra("extra_black_list", "com.example.gone;com.example.alpha;com.example.beta");
        startService(intent);
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta"), BuilderShadow.allowed);
    }

    @Test
    public void aRestartClosesTheOldInterfaceAndTheScanEndsWithTheService() throws Exception {
        Intent intent = new Intent(app, DataProctectVpnService.class).putExtra("extra_black_list", "com.example.alpha");
        ServiceController<DataProctectVpnService> service =
                Robolectric.buildService(DataProctectVpnService.class, intent).create().startCommand(0, 1);
        ParcelFileDescriptor first = BuilderShadow.established;
        // A copy of the intent with extra_is_restart set, delivered to the same service as start
        // id 2.
        service.withIntent(new Intent(intent).putExtra("extra_is_restart", true)).startCommand(0, 2);
        // The restart must close the first descriptor and leave the newly established one valid.
        assertFalse(first.getFileDescriptor().valid());
        assertTrue(BuilderShadow.established.getFileDescriptor().valid());

        // The service's private scanThread is read by reflection; destroy must end that thread,
        // and join waits up to 3 s before the check.
        Thread scan = ReflectionHelpers.getField(service.get(), "scanThread");
        service.destroy();
        scan.join(3000);
        assertFalse(scan.isAlive());
    }
}
