// Stand-in for ARCore (com.google.ar.core): one image of the stand-in camera over a flat, empty floor.
package com.google.ar.core;

import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Frame {
    private final Session session;
    private final Camera camera;
    private final Plane floor;
    private final int width, height;

    Frame(Session session, Camera camera, Plane floor, int width, int height) {
        this.session = session; this.camera = camera; this.floor = floor; this.width = width; this.height = height;
    }

    public Camera getCamera() { return camera; }

    public LightEstimate getLightEstimate() { return new LightEstimate(session.brightness()); }

    /** The stand-in image fills the display as it is, so display and image coordinates are the same. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        for (int i = 0; i < uvCoords.limit(); i++) outUvCoords.put(i, uvCoords.get(i));
    }

    /** The ray from the camera through this display pixel, met with the floor plane y = 0. */
    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        float[] view = new float[16], projection = new float[16], combined = new float[16], inverse = new float[16];
        camera.getViewMatrix(view, 0);
        camera.getProjectionMatrix(projection, 0, 0.05f, 100f);
        Matrix.multiplyMM(combined, 0, projection, 0, view, 0);
        if (!Matrix.invertM(inverse, 0, combined, 0)) return hits;
        float ndcX = 2f * x / width - 1f, ndcY = 1f - 2f * y / height;
        float[] near = unproject(inverse, ndcX, ndcY, -1f), far = unproject(inverse, ndcX, ndcY, 1f);
        float dy = far[1] - near[1];
        if (dy >= 0) return hits;
        float t = -near[1] / dy;
        Pose pose = Pose.translation(near[0] + (far[0] - near[0]) * t, 0f, near[2] + (far[2] - near[2]) * t);
        if (floor.isPoseInPolygon(pose)) hits.add(new HitResult(session, floor, pose));
        return hits;
    }

    private static float[] unproject(float[] inverse, float x, float y, float z) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, inverse, 0, new float[]{x, y, z, 1f}, 0);
        return new float[]{out[0] / out[3], out[1] / out[3], out[2] / out[3]};
    }
}
