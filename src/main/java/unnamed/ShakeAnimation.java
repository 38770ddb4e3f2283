/*
 * Rotates a view by an angle that moves piecewise linearly over the animation's normalized time,
 * about a pivot turned into pixels once the view's size is known. initialize must run before
 * applyTransformation, because until then both pivot fields are 0 and the view would turn about
 * its top-left corner.
 */
package unnamed;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Swings the view each cycle from the start angle out to the first angle, over to the second and
 * back to the start, about the given pivot.
 */
public class ShakeAnimation extends Animation {
    private final float startDegrees;
    private final float firstDegrees;
    private final float secondDegrees;
    private final int pivotXType;
    private final float pivotXValue;
    private final int pivotYType;
    private final float pivotYValue;
    private float pivotX;
    private float pivotY;

    public ShakeAnimation(float startDegrees, float firstDegrees, float secondDegrees, int pivotXType,
                          float pivotXValue, int pivotYType, float pivotYValue) {
        this.startDegrees = startDegrees;
        this.firstDegrees = firstDegrees;
        this.secondDegrees = secondDegrees;
        this.pivotXType = pivotXType;
        this.pivotXValue = pivotXValue;
        this.pivotYType = pivotYType;
        this.pivotYValue = pivotYValue;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // resolveSize keeps an ABSOLUTE value as pixels and multiplies a RELATIVE_TO_SELF or
        // RELATIVE_TO_PARENT fraction by the view's or the parent's size, so 0.5f relative to self
        // on a 200 px wide view gives 100.
        pivotX = resolveSize(pivotXType, pivotXValue, width, parentWidth);
        pivotY = resolveSize(pivotYType, pivotYValue, height, parentHeight);
    }

    @Override
    protected void applyTransformation(float t, Transformation transformation) {
        float degrees;
        // The first quarter of the time goes from start to first, the middle half from first to
        // second and the last quarter back to start, so the middle leg lasts twice as long. With
        // start 0, first 10 and second -10: t 0.125 gives 5, t 0.5 gives 0, t 0.875 gives -5 and t
        // 1 gives 0 again.
        if (t < 0.25f) {
            degrees = startDegrees + (firstDegrees - startDegrees) * t / 0.25f;
        } else if (t < 0.75f) {
            degrees = firstDegrees + (secondDegrees - firstDegrees) * (t - 0.25f) / 0.5f;
        } else {
            degrees = secondDegrees + (startDegrees - secondDegrees) * (t - 0.75f) / 0.25f;
        }
        // setRotate replaces the whole matrix instead of adding to it, so each frame sets the full
        // angle.
        transformation.getMatrix().setRotate(degrees, pivotX, pivotY);
    }
}
