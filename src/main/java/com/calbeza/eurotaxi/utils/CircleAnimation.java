/*
 * Animates a Circle's sweep angle linearly in the interpolated time between a start angle and a
 * target angle, writing each frame through setAngle.
 */
package com.calbeza.eurotaxi.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.calbeza.eurotaxi.views.Circle;

/**
 * Sweeps the circle's angle from the angle it has when the animation starts to the given angle
 * over the animation's duration.
 */
public class CircleAnimation extends Animation {

    private final Circle circle;
    private final float oldAngle;
    private final float newAngle;

    public CircleAnimation(Circle circle, int newAngle) {
        this.circle = circle;
        // The start angle is read here, when the animation is built, not when it starts running.
        this.oldAngle = circle.getAngle();
        this.newAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Example: old 360, new 0 and interpolatedTime 0.5 give 180.
        circle.setAngle(oldAngle + (newAngle - oldAngle) * interpolatedTime);
    }
}
