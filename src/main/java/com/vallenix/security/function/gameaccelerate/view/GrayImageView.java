/*
 * An ImageView that can take all colour out of its image with a colour filter and restore it
 * later.
 */
package com.vallenix.security.function.gameaccelerate.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that can be shown greyed out.
 */
public class GrayImageView extends ImageView {

    public GrayImageView(Context context) {
        super(context);
    }

    public GrayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGrayEnabled(boolean enabled) {
        if (enabled) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns each pixel into its grey value; setting this filter replaces any
            // colour filter set before.
            matrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            // Clearing removes every colour filter on the view, including one set by other code.
            clearColorFilter();
        }
    }
}
