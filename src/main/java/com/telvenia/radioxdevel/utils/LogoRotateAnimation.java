/*
 * A view animation that spins the view like a coin around a vertical line through its centre. It
 * uses a 3D Camera to build each frame's matrix from the animation's progress.
 */
package com.telvenia.radioxdevel.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** Turns the view a full circle about its vertical axis in one second */
public class LogoRotateAnimation extends Animation {
    private final Camera camera = new Camera();
    private float centerX, centerY;

    public LogoRotateAnimation() {
        setDuration(1000);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is taken from the view's own size, which the framework passes in here before
        // the first frame.
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // Saving and restoring the camera makes each frame's angle absolute rather than added to
        // the last one. At interpolatedTime 0.5 the angle is 180 degrees.
        camera.save();
        camera.rotateY(360 * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // The camera rotates about the origin, so the matrix first moves the centre to the origin
        // and then moves it back. Without these two steps the view would swing about its top-left
        // corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
