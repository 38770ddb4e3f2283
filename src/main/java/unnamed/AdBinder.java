package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Puts a native ad's assets into the alert's views. Part of the ad service's plain stand-in: the
 * call-to-action and the ad mark belong to the ad SDK, which is not here.
 */
public final class AdBinder {
    private AdBinder() {
    }

    public static void bindTitle(NativeAd ad, TextView view) {
        view.setText(ad.title);
    }

    public static void bindBody(NativeAd ad, TextView view) {
        view.setText(ad.body);
    }

    public static void bindIcon(Context context, NativeAd ad, ImageView view) {
        view.setImageDrawable(ad.icon);
    }

    public static void bindCover(Context context, NativeAd ad, ImageView view) {
        view.setImageDrawable(ad.cover);
    }

    public static void bindCallToAction(NativeAd ad) {
    }

    /** A click on any of the views opens the ad's link. */
    public static void registerViews(final Context context, final NativeAd ad, Object adObject, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.link));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    public static void bindAdMarkIcon(Context context, NativeAd ad) {
    }
}
