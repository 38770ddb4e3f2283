// Plain stand-in of Google's ads SDK (not served here): the native app install ad type that
// NativeAppInstallAdView.setNativeAd takes.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd {
}
