// Stand-in for ARCore (com.google.ar.core): a phone held still 1.1 m above a flat, empty, evenly lit
// floor, looking down at the floor point 0.7 m ahead of its feet. The floor is the only plane.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;

public final class Session {
    private static final float[] EYE = {0f, 1.1f, 0.7f}, TARGET = {0f, 0f, 0f};
    /** Linear RGB of the stand-in floor, which fills the camera image. */
    private static final float[] FLOOR = {0.55f, 0.5f, 0.44f};

    private final Plane floor = new Plane(this, 5f);
    private Config config;
    private boolean resumed, closed;
    private int width = 1, height = 1;

    public Session(Context context) {}

    public void configure(Config value) { config = value; }

    public void resume() throws CameraNotAvailableException {
        if (closed) throw new CameraNotAvailableException("Session closed");
        resumed = true;
    }

    public void pause() { resumed = false; }
    public void close() { resumed = false; closed = true; }

    public void setDisplayGeometry(int rotation, int width, int height) { this.width = Math.max(1, width); this.height = Math.max(1, height); }
    /** The stand-in draws no camera image into the texture. */
    public void setCameraTextureName(int name) {}

    public Frame update() throws CameraNotAvailableException {
        if (!resumed) throw new CameraNotAvailableException("Session not resumed");
        return new Frame(this, new Camera(this, EYE, TARGET, width / (float) height), floor, width, height);
    }

    TrackingState state() {
        return closed ? TrackingState.STOPPED : resumed && config != null && config.planeFindingMode != Config.PlaneFindingMode.DISABLED ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    float brightness() {
        return config != null && config.lightEstimationMode == Config.LightEstimationMode.AMBIENT_INTENSITY ? 0.2126f * FLOOR[0] + 0.7152f * FLOOR[1] + 0.0722f * FLOOR[2] : 0f;
    }
}
