// Stand-in for ARCore (com.google.ar.core): the flat, empty floor y = 0 that the stand-in camera sees, a square of the given half size.
package com.google.ar.core;

public final class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Session session;
    private final float half;

    Plane(Session session, float half) { this.session = session; this.half = half; }

    public Type getType() { return Type.HORIZONTAL_UPWARD_FACING; }
    public TrackingState getTrackingState() { return session.state(); }

    public boolean isPoseInPolygon(Pose pose) {
        float[] at = pose.getTranslation();
        return Math.abs(at[0]) <= half && Math.abs(at[2]) <= half;
    }
}
