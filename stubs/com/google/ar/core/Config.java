// Stand-in for ARCore (com.google.ar.core): the modes a session is configured with.
package com.google.ar.core;

public final class Config {
    public enum PlaneFindingMode { DISABLED, HORIZONTAL }
    public enum FocusMode { FIXED, AUTO }
    public enum LightEstimationMode { DISABLED, AMBIENT_INTENSITY }

    /**
     * Plane finding and light estimation start disabled here; ARCore defaults both on.
     */
    PlaneFindingMode planeFindingMode = PlaneFindingMode.DISABLED;
    FocusMode focusMode = FocusMode.FIXED;
    LightEstimationMode lightEstimationMode = LightEstimationMode.DISABLED;

    public Config(Session session) {}

    public void setPlaneFindingMode(PlaneFindingMode mode) { planeFindingMode = mode; }
    public void setFocusMode(FocusMode mode) { focusMode = mode; }
    public void setLightEstimationMode(LightEstimationMode mode) { lightEstimationMode = mode; }
}
