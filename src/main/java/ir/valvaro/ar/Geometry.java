package ir.valvaro.ar;

/**
 * Plain shapes as vertex arrays of 11 floats a vertex: position, normal, RGBA and pattern id.
 */
final class Geometry {
    /** A flat unit disc on y = 0, dark and half clear for shadows, or a white ring from 0.78 to 1. */
    static float[] disc(boolean ring) {
        int segments = 32;
        float[] out = new float[segments * (ring ? 6 : 3) * 11];
        float[] color = ring ? new float[]{1, 1, 1, 1} : new float[]{.05f, .05f, .04f, .38f};
        int at = 0;
        for (int i = 0; i < segments; i++) {
            float a = (float) (i * Math.PI * 2 / segments), b = (float) ((i + 1) * Math.PI * 2 / segments);
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a), cb = (float) Math.cos(b), sb = (float) Math.sin(b);
            if (ring) {
                float inner = .78f;
                for (float[] p : new float[][]{{ca, sa}, {cb, sb}, {ca * inner, sa * inner}, {ca * inner, sa * inner}, {cb, sb}, {cb * inner, sb * inner}})
                    at = vertex(out, at, p[0], 0, p[1], 0, 1, 0, color, 0);
            } else {
                at = vertex(out, at, 0, 0, 0, 0, 1, 0, color, 0);
                at = vertex(out, at, ca, 0, sa, 0, 1, 0, color, 0);
                at = vertex(out, at, cb, 0, sb, 0, 1, 0, color, 0);
            }
        }
        return out;
    }

    static int vertex(float[] out, int at, float x, float y, float z, float nx, float ny, float nz, float[] rgba, float pattern) {
        out[at] = x; out[at + 1] = y; out[at + 2] = z; out[at + 3] = nx; out[at + 4] = ny; out[at + 5] = nz;
        System.arraycopy(rgba, 0, out, at + 6, 4); out[at + 10] = pattern;
        return at + 11;
    }

    /** An RGB colour as 0..1 channels, with alpha. */
    static float[] rgba(int color, float alpha) {
        return new float[]{(color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, alpha};
    }

    /**
     * Builds every part into one array. A sphere is cut into rings × segments; a box needs no
     * cuts.
     */
    static float[] merged(Part[] parts, int rings, int segments) {
        int count = 0;
        for (Part part : parts) count += part.shape == Part.BOX ? 36 : rings * segments * 6;
        float[] out = new float[count * 11];
        int at = 0;
        for (Part part : parts) {
            float[] rotation = Rotation.axis(part.axisX, part.axisY, part.axisZ, part.angle);
            float[] rgba = rgba(part.color, part.alpha);
            float[][] corners = part.shape == Part.BOX ? box() : sphere(rings, segments);
            for (float[] c : corners) {
                float[] p = Rotation.vector(rotation, c[0] * part.sizeX, c[1] * part.sizeY, c[2] * part.sizeZ);
                float[] n = Rotation.vector(rotation, c[3] / part.sizeX, c[4] / part.sizeY, c[5] / part.sizeZ);
                n = RanchMath.direction(n[0], n[1], n[2]);
                at = vertex(out, at, p[0] + part.x, p[1] + part.y, p[2] + part.z, n[0], n[1], n[2], rgba, 0);
            }
        }
        return out;
    }

    /** The box from -1 to 1 on each axis: position and normal of its 36 corners. */
    private static float[][] box() {
        float[][] out = new float[36][];
        int at = 0;
        for (int axis = 0; axis < 3; axis++) for (int sign = -1; sign <= 1; sign += 2) {
            int u = (axis + 1) % 3, v = (axis + 2) % 3;
            for (float[] q : new float[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}}) {
                float[] corner = new float[6];
                corner[axis] = sign; corner[u] = q[0]; corner[v] = q[1]; corner[3 + axis] = sign;
                out[at++] = corner;
            }
        }
        return out;
    }

    /** The unit sphere: position and normal are the same. */
    private static float[][] sphere(int rings, int segments) {
        float[][] out = new float[rings * segments * 6][];
        int at = 0;
        for (int r = 0; r < rings; r++) for (int s = 0; s < segments; s++)
            for (int[] q : new int[][]{{0, 0}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {0, 1}}) {
                double polar = Math.PI * (r + q[0]) / rings, around = Math.PI * 2 * (s + q[1]) / segments;
                float x = (float) (Math.sin(polar) * Math.cos(around)), y = (float) Math.cos(polar), z = (float) (Math.sin(polar) * Math.sin(around));
                out[at++] = new float[]{x, y, z, x, y, z};
            }
        return out;
    }

    /**
     * One shape: BOX or SPHERE, centre, half sizes, rotation as axis and angle in radians, RGB
     * colour and alpha.
     */
    static final class Part {
        static final int SPHERE = 0, BOX = 1;
        final int shape, color;
        final float x, y, z, sizeX, sizeY, sizeZ, axisX, axisY, axisZ, angle, alpha;

        Part(int shape, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float axisX, float axisY, float axisZ, float angle, int color, float alpha) {
            this.shape = shape; this.x = x; this.y = y; this.z = z; this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
            this.axisX = axisX; this.axisY = axisY; this.axisZ = axisZ; this.angle = angle; this.color = color; this.alpha = alpha;
        }
    }

    private Geometry() {}
}
