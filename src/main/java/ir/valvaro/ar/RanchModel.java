/*
 * Reads a bone-partitioned mesh from a binary stream and flattens it into one vertex buffer. The
 * constructor checks a fixed magic int and version 1, then reads each bone's parent, pivot and
 * vertex floats. While reading, it keeps an axis-aligned box over the first three floats of every
 * 11-float vertex. pack appends the bone index to each vertex so a single buffer carries every
 * bone.
 */
package ir.valvaro.ar;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class RanchModel {
  public final int count;
  public final int[] parents;
  public final float[][] pivot, data, bounds;

  public RanchModel(InputStream raw) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
    if (in.readInt() != 0x52574731 || in.readInt() != 1) throw new IOException("Ranch mesh version");
    count = in.readInt();
    if (count < 1 || count > 22) throw new IOException("Bone count");
    parents = new int[count];
    pivot = new float[count][3];
    data = new float[count][];
    bounds = new float[count][6];
    for (int bone = 0; bone < count; bone++) {
      parents[bone] = in.readInt();
      // A parent must be -1 or an earlier bone, so code that walks bones in order finds each
      // parent's matrix already built.
      if (parents[bone] < -1 || parents[bone] >= bone) throw new IOException("Hierarchy");
      for (int value = 0; value < 3; value++) pivot[bone][value] = in.readFloat();
      int length = in.readInt();
      // The count must be whole triangles; 6 vertices read 66 floats.
      if (length < 0 || length > 150000 || length % 3 != 0) throw new IOException("Mesh count");
      data[bone] = new float[length * 11];
      // A bone with no vertices keeps infinite bounds, which RanchPose detects with
      // Float.isFinite.
      Arrays.fill(bounds[bone], 0, 3, Float.POSITIVE_INFINITY);
      Arrays.fill(bounds[bone], 3, 6, Float.NEGATIVE_INFINITY);
      for (int value = 0; value < data[bone].length; value++) {
        float item = in.readFloat();
        if (!Float.isFinite(item)) throw new IOException("Mesh value");
        data[bone][value] = item;
        int field = value % 11;
        if (field < 3) {
          bounds[bone][field] = Math.min(bounds[bone][field], item);
          bounds[bone][field + 3] = Math.max(bounds[bone][field + 3], item);
        }
      }
    }
  }

  public float[] packed() { return pack(data); }

  public static float[] pack(float[][] groups) {
    int vertices = 0;
    for (float[] group : groups) if (group != null) vertices += group.length / 11;
    float[] packed = new float[vertices * 12];
    int out = 0;
    for (int bone = 0; bone < groups.length; bone++) {
      float[] values = groups[bone];
      if (values == null) continue;
      for (int start = 0; start < values.length; start += 11) {
        System.arraycopy(values, start, packed, out, 11);
        // Bone index goes in the twelfth slot, so a bone with 2 vertices yields 24 output floats.
        packed[out + 11] = bone;
        out += 12;
      }
    }
    return packed;
  }
}
