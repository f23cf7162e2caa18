/*
 * Stand-in for the Leonids particle library (com.plattysoft.leonids:LeonidsLib, class
 * com.plattysoft.leonids.ParticleSystem), which no repository this build reaches serves. Written
 * from the SDK's own calls only, with just the constructor and members they use.
 *
 * Particles are the given Drawable, drawn on an overlay view added to the given ViewGroup and
 * emitted from the centre of the given View. Units: speed in px per ms, acceleration in px per ms
 * squared, angles in degrees (0 points right, 90 down), rotation speed in degrees per second.
 * Each particle lives timeToLive ms, fading out over its last ms as set by setFadeOut; the overlay
 * removes itself once nothing is left to draw.
 */
package com.plattysoft.leonids;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class ParticleSystem {
    private static class Particle {
        long birth;
        float x, y, speedX, speedY, scale, rotationSpeed;
    }

    private final ViewGroup parent;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final Random random = new Random();
    private final ArrayList<Particle> particles = new ArrayList<>();

    private float minScale = 1f, maxScale = 1f;
    private float minSpeed, maxSpeed;
    private int minAngle = 0, maxAngle = 360;
    private float accelerationX, accelerationY;
    private float minRotationSpeed, maxRotationSpeed;
    private long fadeOutDuration;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    private float emitterX, emitterY;
    private int particlesPerSecond;
    private long emittingTime;
    private int emitted;
    private boolean emitting;
    private long now;
    private TimeAnimator animator;
    private Field field;

    public ParticleSystem(ViewGroup parent, int maxParticles, Drawable drawable, long timeToLive) {
        this.parent = parent;
        this.maxParticles = maxParticles;
        // Each particle sets its own alpha; mutate so other users of the drawable's state are not affected.
        this.drawable = drawable.mutate();
        this.timeToLive = timeToLive;
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        this.drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
    }

    public void setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    /** Speed in any direction. */
    public void setSpeedRange(float minSpeed, float maxSpeed) {
        setSpeedModuleAndAngleRange(minSpeed, maxSpeed, 0, 360);
    }

    public void setSpeedModuleAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

    public void setAcceleration(float acceleration, int angle) {
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
    }

    public void setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
    }

    /** Particles fade to transparent over the last milliseconds of their life. */
    public void setFadeOut(long milliseconds, Interpolator interpolator) {
        this.fadeOutDuration = milliseconds;
        this.fadeOutInterpolator = interpolator;
    }

    /** Emits particlesPerSecond from the emitter's centre for emittingTime ms. */
    public void emit(View emitter, int particlesPerSecond, int emittingTime) {
        this.particlesPerSecond = particlesPerSecond;
        this.emittingTime = emittingTime;
        emitting = true;
        start(emitter, 0);
    }

    /** Emits count particles (at most maxParticles) at once. */
    public void oneShot(View emitter, int count) {
        start(emitter, count);
    }

    /** No new particles; those already out live on. */
    public void stopEmitting() {
        emitting = false;
    }

    /** Places the emitter, puts out count particles at once and starts the frames. */
    private void start(View emitter, int count) {
        int[] parentLocation = new int[2];
        int[] emitterLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        emitter.getLocationInWindow(emitterLocation);
        emitterX = emitterLocation[0] - parentLocation[0] + emitter.getWidth() / 2f;
        emitterY = emitterLocation[1] - parentLocation[1] + emitter.getHeight() / 2f;

        now = 0;
        emitted = 0;
        for (int i = 0; i < count && particles.size() < maxParticles; i++) {
            spawn();
        }
        field = new Field(parent.getContext());
        parent.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        animator = new TimeAnimator();
        animator.setTimeListener((animation, totalTime, deltaTime) -> onFrame(totalTime));
        animator.start();
    }

    private void spawn() {
        Particle p = new Particle();
        p.birth = now;
        p.x = emitterX;
        p.y = emitterY;
        float speed = between(minSpeed, maxSpeed);
        double angle = Math.toRadians(between(minAngle, maxAngle));
        p.speedX = (float) (speed * Math.cos(angle));
        p.speedY = (float) (speed * Math.sin(angle));
        p.scale = between(minScale, maxScale);
        p.rotationSpeed = between(minRotationSpeed, maxRotationSpeed);
        particles.add(p);
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private void onFrame(long time) {
        now = time;
        if (emitting) {
            long until = Math.min(time, emittingTime);
            long due = until * particlesPerSecond / 1000;
            for (; emitted < due; emitted++) {
                if (particles.size() < maxParticles) {
                    spawn();
                }
            }
            if (time >= emittingTime) {
                emitting = false;
            }
        }
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            if (time - it.next().birth > timeToLive) {
                it.remove();
            }
        }
        if (!emitting && particles.isEmpty()) {
            animator.cancel();
            parent.removeView(field);
            return;
        }
        field.invalidate();
    }

    private class Field extends View {
        Field(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Positions are in the parent's coordinates.
            canvas.translate(-getLeft(), -getTop());
            for (Particle p : particles) {
                float age = now - p.birth;
                int alpha = 255;
                if (age > timeToLive - fadeOutDuration) {
                    float fade = (age - (timeToLive - fadeOutDuration)) / fadeOutDuration;
                    alpha = (int) (255 * (1f - fadeOutInterpolator.getInterpolation(fade)));
                }
                int saved = canvas.save();
                canvas.translate(p.x + p.speedX * age + accelerationX * age * age / 2,
                        p.y + p.speedY * age + accelerationY * age * age / 2);
                canvas.rotate(p.rotationSpeed * age / 1000f);
                canvas.scale(p.scale, p.scale);
                drawable.setAlpha(alpha);
                drawable.draw(canvas);
                canvas.restoreToCount(saved);
            }
        }
    }
}
