/*
 * Float geometry helpers. Ray casts against a sphere, a vertical cylinder and a yawed box return
 * the distance along the ray, 0 when the origin starts inside, or positive infinity for a miss.
 * Column-major 4x4 matrices (translation in elements 12 to 14) are used for point transforms, and
 * frame builds one from two floor points.
 */
package ir.valvaro.ar;

public final class RanchMath {
    public static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    public static float dist(float ax, float az, float bx, float bz) {
        return (float) Math.hypot(ax - bx, az - bz);
    }

    public static boolean finite(float... values) {
        for (float value : values) if (!Float.isFinite(value)) return false;
        return true;
    }

    /**
     * A near-zero vector falls back to (0, 0, -1) instead of dividing by almost nothing.
     */
    public static float[] direction(float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length < 1e-8) return new float[]{0, 0, -1};
        return new float[]{x / length, y / length, z / length};
    }

    /**
     * Assumes a unit direction, since the quadratic's leading term is taken as 1. Example: origin
     * at zero, direction (0, 0, -1), centre (0, 0, -5), radius 1 gives b = -5, c = 24, disc = 1
     * and a hit at 4.
     */
    public static float sphere(float[] rayOrigin, float[] rayDirection, float cx, float cy, float cz, float radius) {
        float ox = rayOrigin[0] - cx, oy = rayOrigin[1] - cy, oz = rayOrigin[2] - cz;
        float b = rayDirection[0] * ox + rayDirection[1] * oy + rayDirection[2] * oz;
        float c = ox * ox + oy * oy + oz * oz - radius * radius;
        float disc = b * b - c;
        if (disc < 0) return Float.POSITIVE_INFINITY;
        float hit = -b - (float) Math.sqrt(disc);
        // A negative near root means the sphere is behind the ray or the origin is inside; c <= 0
        // identifies inside.
        return hit >= 0 ? hit : c <= 0 ? 0 : Float.POSITIVE_INFINITY;
    }

    /**
     * Intersects an infinite vertical cylinder in the xz plane, then clips it to the slab 0 <= y
     * <= height. Entry is clamped to 0 so an origin inside returns 0.
     */
    public static float cylinder(float[] rayOrigin, float[] rayDirection, float cx, float cz, float radius, float height) {
        float ox = rayOrigin[0] - cx, oz = rayOrigin[2] - cz;
        float a = rayDirection[0] * rayDirection[0] + rayDirection[2] * rayDirection[2];
        float b = rayDirection[0] * ox + rayDirection[2] * oz;
        float c = ox * ox + oz * oz - radius * radius;
        float entry = 0, exit = Float.POSITIVE_INFINITY;
        // A vertical ray hits only if it already lies within the radius.
        if (a < 1e-9) {
            if (c > 0) return Float.POSITIVE_INFINITY;
        } else {
            float disc = b * b - a * c;
            if (disc < 0) return Float.POSITIVE_INFINITY;
            float root = (float) Math.sqrt(disc);
            entry = Math.max(0, (-b - root) / a);
            exit = Math.min(Float.POSITIVE_INFINITY, (-b + root) / a);
        }
        if (Math.abs(rayDirection[1]) < 1e-8) {
            if (rayOrigin[1] < 0 || rayOrigin[1] > height) return Float.POSITIVE_INFINITY;
        } else {
            float low = -rayOrigin[1] / rayDirection[1];
            float high = (height - rayOrigin[1]) / rayDirection[1];
            entry = Math.max(entry, Math.min(low, high));
            exit = Math.min(exit, Math.max(low, high));
        }
        return exit >= entry ? entry : Float.POSITIVE_INFINITY;
    }

    /**
     * Moves the ray into the box's own frame by rotating it with the yaw, then runs a slab test on
     * a box with its base at y = 0. A box wholly behind the origin yields exit < 0 = entry, which
     * counts as a miss.
     */
    public static float box(float[] rayOrigin, float[] rayDirection, float cx, float cz,
                            float yaw, float halfX, float halfZ, float height) {
        float cos = (float) Math.cos(yaw), sin = (float) Math.sin(yaw);
        float dx = rayOrigin[0] - cx, dz = rayOrigin[2] - cz;
        float[] origin = {cos * dx - sin * dz, rayOrigin[1], dx * sin + dz * cos};
        float[] direction = {
                rayDirection[0] * cos - rayDirection[2] * sin,
                rayDirection[1],
                rayDirection[0] * sin + rayDirection[2] * cos
        };
        float[] low = {-halfX, 0, -halfZ}, high = {halfX, height, halfZ};
        float entry = 0, exit = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(direction[i]) < 1e-8) {
                if (origin[i] < low[i] || origin[i] > high[i]) return Float.POSITIVE_INFINITY;
                continue;
            }
            float near = (low[i] - origin[i]) / direction[i];
            float far = (high[i] - origin[i]) / direction[i];
            entry = Math.max(entry, Math.min(near, far));
            exit = Math.min(exit, Math.max(near, far));
        }
        return exit >= entry ? entry : Float.POSITIVE_INFINITY;
    }

    /**
     * Requires two finite points at almost the same height (within 0.04) and 0.3 to 3 apart
     * horizontally. The heading is atan2(dx, dz) in degrees, so an end point straight along +z
     * gives 0 and one along +x gives 90.
     */
    public static float[] frame(float[] start, float[] end) {
        if (!finite(start) || !finite(end)) throw new IllegalArgumentException("نقطه معتبر نیست");
        float distance = dist(start[0], start[2], end[0], end[2]);
        if (distance < .3f || distance > 3 || Math.abs(start[1] - end[1]) > .04f) {
            throw new IllegalArgumentException("\u062f\u0648 \u0646\u0642\u0637\u0647 \u0631\u0648\u06cc \u06cc\u06a9 \u06a9\u0641 \u0648 \u0628\u0627 \u0641\u0627\u0635\u0644\u0647\u0654 \u06f3\u06f0 \u0633\u0627\u0646\u062a\u06cc\u200c\u0645\u062a\u0631 \u062a\u0627 \u06f3 \u0645\u062a\u0631 \u0628\u0627\u0634\u0646\u062f");
        }
        float heading = (float) Math.toDegrees(Math.atan2(end[0] - start[0], end[2] - start[2]));
        float[] matrix = new float[16];
        CowboyPose.transform(matrix, start[0], start[1], start[2], 0, heading, 0);
        return matrix;
    }

    /**
     * Pass w = 1 to move a point and w = 0 to rotate a direction without translating it.
     */
    public static float[] point(float[] matrix, float[] value, float w) {
        return new float[]{
                matrix[0] * value[0] + matrix[4] * value[1] + matrix[8] * value[2] + matrix[12] * w,
                matrix[1] * value[0] + matrix[5] * value[1] + matrix[9] * value[2] + matrix[13] * w,
                matrix[2] * value[0] + matrix[6] * value[1] + matrix[10] * value[2] + matrix[14] * w
        };
    }

    /**
     * Subtracts the translation, then multiplies by the transposed 3x3 part. This equals the
     * inverse only when that part is a pure rotation with no scale.
     */
    public static float[] inversePoint(float[] matrix, float[] value) {
        float dx = value[0] - matrix[12], dy = value[1] - matrix[13], dz = value[2] - matrix[14];
        return new float[]{
                matrix[0] * dx + matrix[1] * dy + matrix[2] * dz,
                matrix[4] * dx + matrix[5] * dy + matrix[6] * dz,
                matrix[8] * dx + matrix[9] * dy + matrix[10] * dz
        };
    }

    /**
     * Wraps the difference into [0, pi]; for example, 3.0 and -3.0 differ by 6.0, which becomes
     * about 0.283.
     */
    public static float angleDistance(float left, float right) {
        return Math.abs((float) Math.atan2(Math.sin(left - right), Math.cos(left - right)));
    }

    private RanchMath() {
    }
}
