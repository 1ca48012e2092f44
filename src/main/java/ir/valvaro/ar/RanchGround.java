package ir.valvaro.ar;

import java.util.Random;

/**
 * Flat meshes of the board and the farms on y = 0, 11 floats a vertex.
 */
final class RanchGround {
    private static final float GRASS = 44;

    /**
     * The outline as a fan around its vertex mean, in a soil colour for the board or a field
     * colour for a farm, varied by seed.
     */
    static float[] mesh(float[] outline, boolean plot, long seed) {
        Random random = new Random(seed);
        float shade = .9f + random.nextFloat() * .2f;
        float[] rgba = plot ? new float[]{.38f * shade, .55f * shade, .22f * shade, 1} : new float[]{.55f * shade, .47f * shade, .34f * shade, 1};
        float[] center = center(outline);
        int corners = outline.length / 2;
        float[] out = new float[corners * 3 * 11];
        int at = 0;
        for (int i = 0; i < corners; i++) {
            int j = (i + 1) % corners;
            at = Geometry.vertex(out, at, center[0], 0, center[1], 0, 1, 0, rgba, GRASS);
            at = Geometry.vertex(out, at, outline[i * 2], 0, outline[i * 2 + 1], 0, 1, 0, rgba, GRASS);
            at = Geometry.vertex(out, at, outline[j * 2], 0, outline[j * 2 + 1], 0, 1, 0, rgba, GRASS);
        }
        return out;
    }

    /** A white band 0.004 wide just inside the outline, drawn tinted in its owner's colour. */
    static float[] border(float[] outline) {
        float[] center = center(outline), rgba = {1, 1, 1, 1};
        int corners = outline.length / 2;
        float[] inner = new float[outline.length];
        for (int i = 0; i < corners; i++) {
            float dx = center[0] - outline[i * 2], dz = center[1] - outline[i * 2 + 1];
            float length = Math.max(1e-6f, (float) Math.hypot(dx, dz)), step = Math.min(.004f, length) / length;
            inner[i * 2] = outline[i * 2] + dx * step; inner[i * 2 + 1] = outline[i * 2 + 1] + dz * step;
        }
        float[] out = new float[corners * 6 * 11];
        int at = 0;
        for (int i = 0; i < corners; i++) {
            int j = (i + 1) % corners;
            for (int[] corner : new int[][]{{i, 0}, {j, 0}, {i, 1}, {i, 1}, {j, 0}, {j, 1}}) {
                float[] source = corner[1] == 0 ? outline : inner;
                at = Geometry.vertex(out, at, source[corner[0] * 2], .0003f, source[corner[0] * 2 + 1], 0, 1, 0, rgba, 0);
            }
        }
        return out;
    }

    private static float[] center(float[] outline) {
        float x = 0, z = 0;
        for (int i = 0; i < outline.length; i += 2) { x += outline[i]; z += outline[i + 1]; }
        return new float[]{x * 2 / outline.length, z * 2 / outline.length};
    }

    private RanchGround() {}
}
