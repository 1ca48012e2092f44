/*
 * Provides 2D geometry on the x-z plane for laying out farms, with each polygon stored as a flat
 * array of alternating x and z values. Each farm gets a random outline, and points can be sampled
 * inside it. Farms are spread over a shuffled, slightly rotated grid and then recentered. A padded
 * convex hull around all outlines gives the board.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class RanchTerrain {
    /**
     * Uses the shoelace formula, wrapping the last vertex to the first; the absolute value makes
     * winding irrelevant, so a unit square gives 1.
     */
    public static float area(float[] p) {
        float s = 0;
        for (int i = 0; i < p.length; i += 2) {
            int j = (i + 2) % p.length;
            s += p[i] * p[j + 1] - p[j] * p[i + 1];
        }
        return Math.abs(s) * .5f;
    }

    // Distance to the outline, positive inside and negative outside.
    public static float distance(float[] p, float x, float z) {
        boolean in = false;
        float best = Float.POSITIVE_INFINITY;
        for (int i = 0, j = p.length - 2; i < p.length; j = i, i += 2) {
            float ax = p[j], az = p[j + 1], bx = p[i], bz = p[i + 1];
            // Even-odd ray test: each edge that straddles z and crosses to the right of x toggles
            // the inside flag.
            if ((az > z) != (bz > z) && x < (bx - ax) * (z - az) / (bz - az) + ax)
                in = !in;
            // t projects the point onto the edge, clamped to the segment; the 1e-12 floor keeps a
            // zero-length edge from dividing by zero.
            float dx = bx - ax, dz = bz - az, t = RanchMath.clamp(((x - ax) * dx + (z - az) * dz) /
                    Math.max(1e-12f, dx * dx + dz * dz), 0, 1);
            best = Math.min(best, RanchMath.dist(x, z, ax + dx * t, az + dz * t));
        }
        return in ? best : -best;
    }

    public static boolean contains(float[] p, float x, float z, float margin) {
        // A positive margin accepts points slightly outside, and a negative one demands they lie
        // that far inside.
        return p.length >= 6 && distance(p, x, z) >= -margin - 1e-6f;
    }

    public static float[] polygon(Random r) {
        // Six to nine vertices at jittered, roughly even angles, with an aspect between 0.78 and
        // 1.26 that widens x while narrowing z.
        int n = 6 + r.nextInt(4);
        float[] p = new float[n * 2];
        float aspect = .78f + r.nextFloat() * .48f;
        for (int i = 0; i < n; i++) {
            float a = (float) ((i + (r.nextFloat() - .5f) * .4) *
                    Math.PI * 2 / n), radius = .85f + r.nextFloat() * .24f;
            p[i * 2] = (float) Math.cos(a) * .1485f * aspect * radius;
            p[i * 2 + 1] = (float) Math.sin(a) * .21f / aspect * radius;
        }
        // Area grows with the square of the scale, hence the square root; the final area lands
        // between 0.9 and 1.1 times the fixed target.
        float scale = (float) Math.sqrt((.90f + r.nextFloat() * .20f) *
                .12473999f / area(p));
        for (int i = 0; i < p.length; i++)
            p[i] *= scale;
        return p;
    }

    public static float[] sample(RanchWorld.Farm farm, Random r, float margin) {
        // Rejection sampling in the farm's bound square; after 1000 misses it falls back to
        // point(0, 0).
        for (int tries = 0; tries < 1000; tries++) {
            float x = (r.nextFloat() * 2f - 1f) * farm.bound,
                    z = (r.nextFloat() * 2f - 1f) * farm.bound;
            if (contains(farm.outline, x, z, -margin))
                return farm.point(x, z);
        }
        return farm.point(0, 0);
    }

    public static float bound(float[] p) {
        float m = 0;
        for (int i = 0; i < p.length; i += 2)
            m = Math.max(m, (float) Math.hypot(p[i], p[i + 1]));
        return m;
    }

    public static float cross(float[] o, float[] a, float[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    public static float[] hull(List<float[]> in) {
        ArrayList<float[]> points = new ArrayList<>(in);
        // Monotone chain: the sorted points build the lower chain, then the upper chain in
        // reverse, and the <= 0 test also drops collinear points.
        points.sort((a, b) -> a[0] == b[0] ? Float.compare(a[1], b[1]) : Float.compare(a[0], b[0]));
        ArrayList<float[]> h = new ArrayList<>();
        for (float[] p : points) {
            while (h.size() > 1 && cross(h.get(h.size() - 2), h.get(h.size() - 1), p) <= 0)
                h.remove(h.size() - 1);
            h.add(p);
        }
        int low = h.size();
        for (int i = points.size() - 2; i >= 0; i--) {
            float[] p = points.get(i);
            while (h.size() > low && cross(h.get(h.size() - 2), h.get(h.size() - 1), p) <= 0)
                h.remove(h.size() - 1);
            h.add(p);
        }
        // The last point added repeats the first, so it is removed.
        h.remove(h.size() - 1);
        float[] out = new float[h.size() * 2];
        for (int i = 0; i < h.size(); i++) {
            out[i * 2] = h.get(i)[0];
            out[i * 2 + 1] = h.get(i)[1];
        }
        return out;
    }

    public static void arrange(List<RanchWorld.Farm> farms, Random r) {
        int n = farms.size();
        // For five farms this gives 3 columns and 2 rows, so five farms take six shuffled cells.
        int columns = (int) Math.ceil(Math.sqrt(n)), rows = (n + columns - 1) / columns;
        float largest = 0, sx = 0, sz = 0;
        for (RanchWorld.Farm farm : farms)
            largest = Math.max(largest, farm.bound);
        // Cell spacing exceeds twice the largest bound by 0.065, which is more than the combined
        // jitter of up to 0.025.
        float gap = largest * 2f + .065f;
        ArrayList<Integer> slots = new ArrayList<>();
        for (int i = 0; i < columns * rows; i++)
            slots.add(i);
        Collections.shuffle(slots, r);
        // The whole grid turns by up to 0.35 radians either way and is then shifted so that the
        // farms' mean position is the origin.
        double turn = (r.nextFloat() - .5f) * .7f;
        float c = (float) Math.cos(turn), s = (float) Math.sin(turn);
        for (int i = 0; i < n; i++) {
            RanchWorld.Farm farm = farms.get(i);
            int slot = slots.get(i), column = slot % columns, row = slot / columns;
            float x = (column - (columns - 1) * .5f) * gap + (r.nextFloat() - .5f) * .025f,
                    z = (row - (rows - 1) * .5f) * gap + (r.nextFloat() - .5f) * .025f;
            farm.x = x * c + z * s;
            farm.z = -x * s + z * c;
            sx += farm.x;
            sz += farm.z;
            farm.angle = r.nextFloat() * 6.283185f;
        }
        sx /= n;
        sz /= n;
        for (RanchWorld.Farm farm : farms) {
            farm.x -= sx;
            farm.z -= sz;
        }
    }

    public static float[] board(List<RanchWorld.Farm> farms) {
        ArrayList<float[]> points = new ArrayList<>();
        for (RanchWorld.Farm farm : farms)
            for (int i = 0; i < farm.outline.length; i += 2) {
                float[] p = farm.point(farm.outline[i], farm.outline[i + 1]);
                // Each world-space outline vertex adds four points 0.16 away along x and z, so the
                // hull leaves a margin around every farm.
                float reach = .16f;
                float[][] directions = { { -reach, 0 }, { reach, 0 }, { 0, -reach }, { 0, reach } };
                for (float[] direction : directions)
                    points.add(new float[] { p[0] + direction[0], p[1] + direction[1] });
            }
        return hull(points);
    }

    public static float[] extent(float[] p) {
        float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY,
                maxZ = Float.NEGATIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        for (int i = 0; i < p.length; i += 2) {
            minX = Math.min(minX, p[i]);
            maxX = Math.max(maxX, p[i]);
            minZ = Math.min(minZ, p[i + 1]);
            maxZ = Math.max(maxZ, p[i + 1]);
        }
        // Returns the width and depth of the bounding box, not its corners.
        return new float[] { maxX - minX, maxZ - minZ };
    }
}
