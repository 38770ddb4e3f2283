/*
 * View that fills its bounds with a left-to-right purple-to-blue gradient, faded by a vertical
 * alpha ramp. onLayout builds the two shaders, and onDraw blends them in an offscreen layer.
 * Because of the blend, the view is transparent at the top and fully colored at the bottom.
 */
package com.vallenix.security.wifi.wifiswitch;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class GradientView extends View {


    public GradientView(Context context) {
        super(context);
        initPaints();
    }

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GradientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private LinearGradient horizontalGradient;
    private LinearGradient verticalGradient;
    private Paint gradientPaint;
    private Paint fadePaint;
    private PorterDuffXfermode xfermode;

    /**
     * Called from every constructor, so the paints and the blend mode exist before the first
     * layout or draw.
     */
    private void initPaints() {
        // two paints for the two gradients
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // an xfermode for combining the two gradients
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Both gradients are in the view's own coordinates, as onDraw draws, and are built again
        // whenever the size or position changes.
        //水平渐变
        if (horizontalGradient == null || changed) {
            // Runs from x 0 to the full width at mid-height, so the color changes only across the
            // view.
            horizontalGradient = new LinearGradient(0, getHeight() / 2, getWidth(), getHeight() / 2,
                    Color.parseColor("#784feb"),
                    Color.parseColor("#2b93f6"),
                    Shader.TileMode.CLAMP);
            //设置填充色为渐变色
            gradientPaint.setShader(horizontalGradient);
        }
        //垂直渐变
        if (verticalGradient == null || changed) {
            // Alpha runs from 0 at the top to full at the bottom; only this alpha matters once the
            // two are blended.
            verticalGradient = new LinearGradient(getWidth() / 2, 0, getWidth() / 2, getHeight(),
                    Color.parseColor("#00000000"),
                    Color.parseColor("#ff000000"),
                    Shader.TileMode.CLAMP);
            fadePaint.setShader(verticalGradient);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The offscreen layer keeps the blend between the two rectangles only, instead of mixing
        // with whatever is already drawn behind the view; restoreToCount composites the result
        // back.
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawRect(0, 0, getWidth(), getHeight(), gradientPaint);
        // DST_ATOP keeps the drawn color and takes the mask's alpha: at half height the mask alpha
        // is about 0.5, so the purple-blue there is drawn at about half opacity.
        fadePaint.setXfermode(xfermode);
        canvas.drawRect(0, 0, getWidth(), getHeight(), fadePaint);
        // Cleared right after use so the shared paint never carries the blend into any other draw.
        fadePaint.setXfermode(null);
        canvas.restoreToCount(count);
    }
}
