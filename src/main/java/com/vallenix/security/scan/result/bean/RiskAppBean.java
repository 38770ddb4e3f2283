/*
 * Parcelable record of one risky app found by a scan, a JunkBean whose kind is 6. It travels
 * between components as a parcel or is written out as a JSON string of its package and app name.
 * checked is not parceled and always comes back false.
 */
package com.vallenix.security.scan.result.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JunkBean;

public class RiskAppBean extends JunkBean implements Parcelable {
    public String packageName;

    public String appName;

    public boolean checked;

    public int riskType;

    public long scanTime;

    public RiskAppBean() {
        super();
        // Marks this bean's kind for JunkBean; the parcel constructor sets it too.
        type = 6;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them (package, name, time, risk type);
     * changing one side alone would shift every later value.
     */
    protected RiskAppBean(Parcel parcel) {
        type = 6;
        this.packageName = parcel.readString();
        this.appName = parcel.readString();
        this.scanTime = parcel.readLong();
        this.riskType = parcel.readInt();
        this.checked = false;
    }

    // 由package_name和app_name组成的JSON字符串
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("package_name", this.packageName);
            json.put("app_name", this.appName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If put throws, the string still holds the keys added before the failure.
        return json.toString();
    }

    /**
     * Required by Parcelable so readers of a parcel can rebuild the bean through the protected
     * constructor.
     */
    public static final Creator<RiskAppBean> CREATOR = new Creator<RiskAppBean>() {
        @Override
        public RiskAppBean createFromParcel(Parcel source) {
            return new RiskAppBean(source);
        }

        @Override
        public RiskAppBean[] newArray(int size) {
            return new RiskAppBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeString(this.appName);
        dest.writeLong(this.scanTime);
        dest.writeInt(this.riskType);
    }
}
