// Stand-in for ARCore (com.google.ar.core): a rigid position and orientation, kept as a column-major matrix.
package com.google.ar.core;

public final class Pose {
    private final float[] matrix = new float[16];

    /**
     * Takes a 4x4 matrix here; ARCore's public constructor takes translation and quaternion.
     */
    Pose(float[] source) { System.arraycopy(source, 0, matrix, 0, 16); }

    static Pose translation(float x, float y, float z) {
        float[] value = new float[16];
        android.opengl.Matrix.setIdentityM(value, 0);
        value[12] = x; value[13] = y; value[14] = z;
        return new Pose(value);
    }

    public void toMatrix(float[] dest, int offset) { System.arraycopy(matrix, 0, dest, offset, 16); }
    public float[] getTranslation() { return new float[]{matrix[12], matrix[13], matrix[14]}; }
    public float[] getXAxis() { return new float[]{matrix[0], matrix[1], matrix[2]}; }
}
