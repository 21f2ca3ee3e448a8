package com.pelsavik.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Animations between the children of a ViewAnimator.
 */
public class AnimationFactory {

    /**
     * The sense in which a flip turns the card around its vertical axis; RIGHT_LEFT turns it the
     * opposite way to LEFT_RIGHT.
     */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    /**
     * Total time of a flip; each half (the old child turning away, the new one turning in) takes
     * half of it.
     */
    private static final long FLIP_DURATION = 500;

    /**
     * Turns the displayed child of viewAnimator around its vertical axis until it is seen edge-on,
     * then turns the next child in from the other side, like a card flipped over. After the last
     * child it goes back to the first, so with two children every call swaps them. Does nothing
     * with fewer than two children.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
        int count = viewAnimator.getChildCount();
        if (count < 2) {
            return;
        }

        float sign = dir == FlipDirection.LEFT_RIGHT ? 1 : -1;
        long half = FLIP_DURATION / 2;

        Animation outAnimation = new FlipAnimation(0, sign * 90);
        outAnimation.setDuration(half);
        outAnimation.setInterpolator(new AccelerateInterpolator());

        Animation inAnimation = new FlipAnimation(-sign * 90, 0);
        inAnimation.setDuration(half);
        // Until its start the incoming child is held edge-on, so only the outgoing one shows.
        inAnimation.setStartOffset(half);
        inAnimation.setInterpolator(new DecelerateInterpolator());

        viewAnimator.setOutAnimation(outAnimation);
        viewAnimator.setInAnimation(inAnimation);
        viewAnimator.setDisplayedChild((viewAnimator.getDisplayedChild() + 1) % count);
    }

    /**
     * Rotates a view around the vertical axis through its centre, in 3D, from one angle to
     * another (degrees; 0 faces the viewer, +-90 is edge-on).
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private Camera camera;
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            // Before its start offset the animation holds fromDegrees (fill is what clamps the
            // time to 0 there); after its end the view is left untransformed.
            setFillEnabled(true);
            setFillBefore(true);
            setFillAfter(false);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            // The rotation axis goes through the centre of the view, not its left edge.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
