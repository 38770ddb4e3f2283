/*
 * Starts or resets the animation view a guide card holds under v_card_anim, chosen by its type: a
 * scan ring or a trash can. Other view types, or a card without one, are left alone.
 */
package unnamed;

import android.view.View;

import com.vallenix.security.R;
import com.vallenix.security.function.guidance.FunctionAnimationTrashcanView;
import com.vallenix.security.function.guidance.FunctionAnimationWifiScanRingView;

/**
 * Starts and resets the animation that a guide card holds.
 */
public final class GuidanceCardHelper {
    private GuidanceCardHelper() {
    }

    public static void activateCard(View card) {
        View anim = card.findViewById(R.id.v_card_anim);
        if (anim instanceof FunctionAnimationWifiScanRingView) {
            ((FunctionAnimationWifiScanRingView) anim).startScan(1200, 400, 2);
        } else if (anim instanceof FunctionAnimationTrashcanView) {
            ((FunctionAnimationTrashcanView) anim).openLid(600);
        }
    }

    public static void deactivateCard(View card) {
        View anim = card.findViewById(R.id.v_card_anim);
        // Only the trash can has state reset here; the scan ring is not touched.
        if (anim instanceof FunctionAnimationTrashcanView) {
            ((FunctionAnimationTrashcanView) anim).resetRotation();
            ((FunctionAnimationTrashcanView) anim).resetProgress();
        }
    }
}
