/*
 * Quaternion helpers over float[4] arrays for orientations: building rotations, composing,
 * blending and comparing them, rotating vectors, converting sensor orientation into game axes, and
 * producing a rendering matrix. multiply, blend and sensorToGame renormalize their results.
 * normalize changes its argument in place.
 */
package ir.valvaro.ar;

import java.util.Arrays;

/**
 * Quaternion math. Quaternions use x, y, z, w order and Hamilton convention.
 */
public final class Rotation {

    public static float[] identity() {
        return new float[]{0f, 0f, 0f, 1f};
    }

    /**
     * This is the conjugate, which equals the inverse only for unit quaternions such as those
     * normalize returns.
     */
    public static float[] inverse(float[] q) {
        return new float[]{-q[0], -q[1], -q[2], q[3]};
    }

    /**
     * Hamilton product a·b, so the result applies b first and then a. The result is renormalized
     * to hold back floating-point drift.
     */
    public static float[] multiply(float[] a, float[] b) {
        return normalize(new float[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]
        });
    }

    /**
     * Scales q in place and returns the same array. If the squared length is below 1e-10, it
     * returns a new identity instead of dividing by nearly zero.
     */
    public static float[] normalize(float[] q) {
        float sum = 0f;
        for (float v : q) sum += v * v;
        if (sum < 1e-10f) return identity();
        float n = (float) Math.sqrt(sum);
        for (int i = 0; i < 4; i++) q[i] /= n;
        return q;
    }

    /**
     * Normalizes the axis and uses half the angle; for example, axis(0,1,0,π) gives about
     * {0,1,0,0}.
     */
    public static float[] axis(float ax, float ay, float az, float radians) {
        float n = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float half = radians / 2f;
        float s = (float) Math.sin(half);
        return new float[]{ax / n * s, ay / n * s, az / n * s, (float) Math.cos(half)};
    }

    /**
     * Rotates (x,y,z) by q as v + w·t + q×t with t = 2(q×v), which needs no matrix. This assumes q
     * has unit length.
     */
    public static float[] vector(float[] q, float x, float y, float z) {
        float tx = 2f * (q[1] * z - q[2] * y);
        float ty = 2f * (q[2] * x - q[0] * z);
        float tz = 2f * (q[0] * y - q[1] * x);
        return new float[]{
                x + q[3] * tx + q[1] * tz - q[2] * ty,
                y + q[3] * ty + q[2] * tx - q[0] * tz,
                z + q[3] * tz + q[0] * ty - q[1] * tx
        };
    }

    /**
     * -Z is forward in the game frame, so this returns the direction the orientation faces.
     */
    public static float[] forward(float[] q) {
        return vector(q, 0f, 0f, -1f);
    }

    /**
     * Angle in radians between two orientations: 2·acos(|dot|). The abs makes q and -q count as
     * the same rotation, and min clamps rounding above 1; identical inputs give 0.
     */
    public static float distance(float[] a, float[] b) {
        float dot = 0f;
        for (int i = 0; i < 4; i++) dot += a[i] * b[i];
        return (float) Math.acos(Math.min(1f, Math.abs(dot))) * 2f;
    }

    /**
     * Normalized linear interpolation. to is negated when the dot product is negative, so the
     * blend takes the shorter way round; t = 0 gives from, and t = 1 gives to or its negation.
     */
    public static float[] blend(float[] from, float[] to, float t) {
        float dot = 0f;
        for (int i = 0; i < 4; i++) dot += from[i] * to[i];
        float direction = dot < 0f ? -1f : 1f;
        float[] result = new float[4];
        for (int i = 0; i < 4; i++) result[i] = from[i] * (1f - t) + to[i] * direction * t;
        return normalize(result);
    }

    /** Converts Android's sensor frame (Y magnetic north, Z up) to OpenGL (Y up, -Z forward). */
    public static float[] sensorToGame(float[] sensor) {
        // fix is a −90° rotation about X, built from the sine and cosine of 45°. The sandwich
        // fix·sensor·fix⁻¹ re-expresses the sensor rotation in game axes.
        float[] fix = {-0.70710677f, 0f, 0f, 0.70710677f};
        return multiply(multiply(fix, sensor), inverse(fix));
    }

    /** Fills a 4x4 rotation matrix from quaternion q. */
    public static void matrix(float[] out, float[] q) {
        // Writes the matrix in column-major order, as OpenGL expects: out[1] is row 1, column 0.
        // The translation entries stay zero and out[15] is 1.
        float x = q[0], y = q[1], z = q[2], w = q[3];
        Arrays.fill(out, 0f);
        out[0] = 1f - 2f * y * y - 2f * z * z;
        out[1] = 2f * x * y + 2f * w * z;
        out[2] = 2f * x * z - 2f * w * y;
        out[4] = 2f * x * y - 2f * w * z;
        out[5] = 1f - 2f * x * x - 2f * z * z;
        out[6] = 2f * y * z + 2f * w * x;
        out[8] = 2f * x * z + 2f * w * y;
        out[9] = 2f * y * z - 2f * w * x;
        out[10] = 1f - 2f * x * x - 2f * y * y;
        out[15] = 1f;
    }
}
