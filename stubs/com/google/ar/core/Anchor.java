// Stand-in for ARCore (com.google.ar.core): a fixed point on the floor, tracked while its session runs.
package com.google.ar.core;

public final class Anchor {
    private final Session session;
    private final Pose pose;
    private boolean detached;

    Anchor(Session session, Pose pose) { this.session = session; this.pose = pose; }

    public Pose getPose() { return pose; }
    public TrackingState getTrackingState() { return detached ? TrackingState.STOPPED : session.state(); }
    public void detach() { detached = true; }
}
