/*
 * Plain mutable command that RanchClient.command serializes. order fills an indexed order with a
 * ground position; crow uses kind 4 with a ray.
 */
package ir.valvaro.ar;

public final class RanchCommand {
	public int kind, unit = -1, target = -1, team; public float x, z;
	public float[] origin = {0, 0, 0}, direction = {0, 0, -1};
	public static RanchCommand order(int kind, int unit, int target, float x, float z) {
		RanchCommand command = new RanchCommand(); command.kind = kind; command.unit = unit; command.target = target; command.x = x; command.z = z; return command;
	}
	public static RanchCommand crow(float[] origin, float[] direction) {
		// The arrays are cloned, so callers can reuse their buffers.
		RanchCommand command = new RanchCommand(); command.kind = 4; command.origin = origin.clone(); command.direction = direction.clone(); return command;
	}
}
