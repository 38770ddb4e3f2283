/*
 * Robolectric tests of the main screen's entries and of RiskAppBean's parcel and JSON forms. The
 * first test clicks each entry and reads the next activity start the shadow recorded, including
 * how the game entry changes once a preference is stored. The second writes a bean to a parcel,
 * reads it back through CREATOR and checks which fields survive and which appear in its JSON.
 */
package com.vallenix.security;

import android.os.Parcel;
import android.widget.TextView;

import com.vallenix.security.function.dataprotection.activity.DataProtectionActivity;
import com.vallenix.security.function.gameaccelerate.activity.GameAccelerateListActivity;
import com.vallenix.security.function.gameaccelerate.activity.GameAccelerateMainActivity;
import com.vallenix.security.function.systemappuninstall.SystemAppScanActivity;
import com.vallenix.security.scan.result.bean.RiskAppBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Each call takes one recorded start off the queue, so the checks must follow the clicks in
     * the same order.
     */
    private static String nextStarted(ShadowActivity shadow) {
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void bootsToMainActivityWhoseEntriesOpenTheFeatures() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // launchType is a static field; the first setup in this test is expected to leave it at 1
        // and a later setup at 0.
        assertEquals(1, MainActivity.launchType);
        ShadowActivity shadow = shadowOf(main);
        TextView dataProtection = (TextView) main.findViewById(R.id.tv_data_protection);
        assertEquals("Data protection", dataProtection.getText().toString());

        dataProtection.performClick();
        assertEquals(DataProtectionActivity.class.getName(), nextStarted(shadow));
        main.findViewById(R.id.tv_system_apps).performClick();
        assertEquals(SystemAppScanActivity.class.getName(), nextStarted(shadow));
        main.findViewById(R.id.tv_game_accelerate).performClick();
        assertEquals(GameAccelerateListActivity.class.getName(), nextStarted(shadow));
        // Once the games are chosen, the entry opens the game page.
        AppComponent.getInstance().getPrefs().putBoolean("is_game_accelerate_list_choosen", true);
        main.findViewById(R.id.tv_game_accelerate).performClick();
        assertEquals(GameAccelerateMainActivity.class.getName(), nextStarted(shadow));

        Robolectric.setupActivity(MainActivity.class);
        assertEquals(0, MainActivity.launchType);
    }

    @Test
    public void riskAppBeanKeepsItsTypeAndFieldsThroughAParcel() throws Exception {
        RiskAppBean bean = new RiskAppBean();
        bean.packageName = "com.example.risk";
        bean.appName = "Risk";
        bean.scanTime = 42L;
        bean.riskType = 3;
        bean.checked = true;
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        RiskAppBean copy = RiskAppBean.CREATOR.createFromParcel(parcel);
        // type is never set in this test yet reads 6 after the round trip, and checked comes back
        // false although it was true, so checked is not carried through the parcel.
        assertEquals(6, copy.type);
        assertEquals("com.example.risk", copy.packageName);
        assertEquals("Risk", copy.appName);
        assertEquals(42L, copy.scanTime);
        assertEquals(3, copy.riskType);
        assertFalse(copy.checked);

        JSONObject json = new JSONObject(bean.toJson());
        assertEquals("com.example.risk", json.getString("package_name"));
        assertEquals("Risk", json.getString("app_name"));
        // A length of 2 means the JSON holds only the package and app names, leaving out scanTime,
        // riskType and checked.
        assertEquals(2, json.length());
    }
}
