// Stand-in for ARCore (com.google.ar.core): the brightness of the stand-in camera image.
package com.google.ar.core;

public final class LightEstimate {
    public enum State { NOT_VALID, VALID }

    private final float intensity;

    LightEstimate(float intensity) { this.intensity = intensity; }

    public State getState() { return State.VALID; }
    public float getPixelIntensity() { return intensity; }
}
