/*
 * Covers the world's radius plus a 0.38 margin with square cells of 0.018 units and answers route
 * queries with A* over 8-connected cells. The constructor marks a cell blocked when
 * RanchTerrain.contains rejects its centre for the outline with offset -agent, or when
 * world.staticInside reports it. route snaps both ends to nearby open cells, searches, and returns
 * world x,z cell centres.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.PriorityQueue;

/** A* routing around static obstacles over a square grid. */
public final class RanchPath {
  private final float cell = 0.018f, radius;
  private final int n;
  private final boolean[] blocked;

  public RanchPath(RanchWorld world, float agent) {
    radius = world.radius + 0.38f;
    float size = radius * 2f;
    // World radius 1.0 gives radius 1.38, size 2.76, and ceil(153.33) + 1 = 155 cells per side;
    // the extra cell holds the +radius edge.
    n = (int) Math.ceil(size / cell) + 1;
    blocked = new boolean[n * n];
    for (int z = 0; z < n; z++) for (int x = 0; x < n; x++) {
      float wx = x * cell - radius, wz = z * cell - radius;
      blocked[z * n + x] = !RanchTerrain.contains(world.outline, wx, wz, -agent)
          || world.staticInside(wx, wz, agent);
    }
  }

  public RanchPath(RanchWorld world) { this(world, 0.009f); }

  private int index(float x, float z) {
    // Rounds to the nearest cell centre; points beyond the grid give -1.
    int gx = Math.round((x + radius) / cell), gz = Math.round((z + radius) / cell);
    if (gx < 0 || gz < 0 || gx >= n || gz >= n) return -1;
    return gz * n + gx;
  }

  private float[] point(int index) {
    return new float[] { index % n * cell - radius, index / n * cell - radius };
  }

  private int nearest(int index) {
    if (index < 0) return -1;
    if (!blocked[index]) return index;
    int x = index % n, z = index / n;
    // Checks only the border of each square ring, out to 9 cells away, and gives -1 if all are
    // blocked.
    for (int ring = 1; ring < 10; ring++)
      for (int zz = z - ring; zz <= z + ring; zz++)
        for (int xx = x - ring; xx <= x + ring; xx++) {
          if (xx < 0 || zz < 0 || xx >= n || zz >= n) continue;
          if (Math.max(Math.abs(xx - x), Math.abs(zz - z)) == ring
              && !blocked[zz * n + xx]) return zz * n + xx;
        }
    return -1;
  }

  public ArrayList<float[]> route(float sx, float sz, float gx, float gz) {
    ArrayList<float[]> out = new ArrayList<>();
    int start = nearest(index(sx, sz)), goal = nearest(index(gx, gz));
    if (start < 0 || goal < 0) return out;
    if (start == goal) { out.add(point(goal)); return out; }
    float[] cost = new float[n * n];
    Arrays.fill(cost, Float.POSITIVE_INFINITY);
    int[] parent = new int[n * n];
    Arrays.fill(parent, -1);
    boolean[] done = new boolean[n * n];
    PriorityQueue<Node> open = new PriorityQueue<>();
    cost[start] = 0;
    open.add(new Node(start, 0));
    // Caps the loop at n*n polls, since cells can be queued more than once.
    for (int guard = 0; !open.isEmpty() && guard++ < n * n;) {
      int current = open.poll().index;
      // Stale queue entries for already settled cells are skipped.
      if (done[current]) continue;
      done[current] = true;
      if (current == goal) break;
      int x = current % n, z = current / n;
      for (int zz = -1; zz <= 1; zz++) for (int xx = -1; xx <= 1; xx++) {
        if (xx == 0 && zz == 0) continue;
        int tx = x + xx, tz = z + zz;
        if (tx < 0 || tz < 0 || tx >= n || tz >= n) continue;
        int next = tz * n + tx;
        if (blocked[next] || done[next]
            || (xx != 0 && zz != 0 && (blocked[z * n + tx] || blocked[tz * n + x]))) continue;
        float step = cost[current] + (xx == 0 || zz == 0 ? 1f : 1.414214f);
        if (step < cost[next]) {
          cost[next] = step; parent[next] = current;
          // Costs and the Euclidean heuristic are both in cell units, so the heuristic never
          // exceeds the true remaining cost.
          float heuristic = (float) Math.hypot(tx - goal % n, tz - goal / n);
          open.add(new Node(next, step + heuristic));
        }
      }
    }
    // An unreached goal yields an empty list.
    if (parent[goal] < 0) return out;
    // Walks parents back from the goal; the result excludes the start cell and ends at the goal.
    for (int goalCursor = goal; goalCursor != start; goalCursor = parent[goalCursor])
      out.add(point(goalCursor));
    Collections.reverse(out);
    return out;
  }

  private static final class Node implements Comparable<Node> {
    int index;
    float score;
    Node(int value, float priority) { index = value; score = priority; }
    public int compareTo(Node other) { return Float.compare(score, other.score); }
  }
}
