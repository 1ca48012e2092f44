/*
 * Static helpers for a magnified view: scaling points and screen positions by the zoom, scaling a
 * projection matrix, and clamping zoom to 1–4.
 */
package ir.valvaro.ar;

public final class RanchOptics {
  public static float[] local(float[] anchor, float[] source, float zoom) {
    float[] local = RanchMath.inversePoint(anchor, source);
    for (int axis = 0; axis < 3; axis++) local[axis] /= zoom;
    return local;
  }

  public static float unzoom(float position, float center, float zoom) {
    // Pulls a position toward half of center; unzoom(300, 200, 2) gives 100 + 200/2 = 200.
    return center * 0.5f + (position - center * 0.5f) / zoom;
  }

  public static void projection(float[] matrix, float zoom) {
    for (int row = 0; row < 16; row += 4) {
      matrix[row] *= zoom;
      matrix[row + 1] *= zoom;
    }
  }

  public static float zoom(float requested) { return RanchMath.clamp(requested, 1f, 4f); }
}
