// Plain stand-in of Google's ads SDK (not served here): the native content ad type that
// NativeContentAdView.setNativeAd takes.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd {
}
