package ir.valvaro.ar;

/**
 * Left and right volumes of a sound heard at a head, positions in metres.
 */
final class SpatialSound {
    /** Distance in metres at which a sound falls to half its volume. */
    private static final float HALF = 0.6f;

    /**
     * Louder the nearer the source, panned with equal power to the side of the head it lies on
     * (right is the head's right axis), and quieter when a prop blocks it.
     */
    static float[] gain(float[] source, float[] head, float[] right, boolean blocked) {
        float dx = source[0] - head[0], dy = source[1] - head[1], dz = source[2] - head[2];
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float volume = HALF / (HALF + distance) * (blocked ? .45f : 1f);
        float[] side = RanchMath.direction(right[0], right[1], right[2]);
        float pan = distance < 1e-4f ? 0 : RanchMath.clamp((dx * side[0] + dy * side[1] + dz * side[2]) / distance, -1, 1);
        return new float[]{volume * (float) Math.sqrt((1 - pan) * .5f), volume * (float) Math.sqrt((1 + pan) * .5f)};
    }

    private SpatialSound() {}
}
