// Stand-in for ARCore (com.google.ar.core): the phone's camera, held still a little above and behind the floor point it looks down at.
package com.google.ar.core;

import android.opengl.Matrix;

public final class Camera {
    /** Vertical field of view of the stand-in lens, in degrees. */
    static final float FIELD = 60f;

    private final Session session;
    private final float[] view = new float[16];
    private final float[] pose = new float[16];
    private final float aspect;

    Camera(Session session, float[] eye, float[] target, float aspect) {
        this.session = session;
        this.aspect = aspect;
        Matrix.setLookAtM(view, 0, eye[0], eye[1], eye[2], target[0], target[1], target[2], 0, 1, 0);
        Matrix.invertM(pose, 0, view, 0);
    }

    public TrackingState getTrackingState() { return session.state(); }
    public Pose getPose() { return new Pose(pose); }
    public void getViewMatrix(float[] dest, int offset) { System.arraycopy(view, 0, dest, offset, 16); }
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) { Matrix.perspectiveM(dest, offset, FIELD, aspect, near, far); }
}
