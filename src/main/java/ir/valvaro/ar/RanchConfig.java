/*
 * Match settings with defaults, a full copy, a range check and bot tuning chosen by difficulty.
 */
package ir.valvaro.ar;

public final class RanchConfig {
	/**
	 * COLORS and MARKS each hold ten entries.
	 */
	public static final int[] COLORS = { 0x2074DC, 0xF39727, 0x9C62DA, 0xEBD447, 0x37C4D8, 0xDA5AAB, 0xECEAE0, 0x313743, 0xD94D50, 0x7CA5EB };
	public static final String[] MARKS = { "\u06cc\u06a9 \u062e\u0637", "\u062f\u0648 \u062e\u0637", "\u0633\u0647 \u062e\u0637", "\u0686\u0647\u0627\u0631 \u062e\u0637", "\u067e\u0646\u062c \u062e\u0637", "\u06cc\u06a9 \u0646\u0642\u0637\u0647", "\u062f\u0648 \u0646\u0642\u0637\u0647", "\u0633\u0647 \u0646\u0642\u0637\u0647", "\u0686\u0647\u0627\u0631 \u0646\u0642\u0637\u0647", "\u067e\u0646\u062c \u0646\u0642\u0637\u0647" };
	public int units = 6, trees = 28, barrels = 12, bots = 0, difficulty = 0, animalsMin = 7, animalsMax = 14;
	/**
	 * The seed defaults to nanoTime, so each new config differs, while a copy keeps the same seed.
	 */
	public float scale = 2f; public long seed = System.nanoTime();
	public RanchConfig() {}
	public RanchConfig(RanchConfig other) { units = other.units; trees = other.trees; barrels = other.barrels; bots = other.bots; difficulty = other.difficulty; animalsMin = other.animalsMin; animalsMax = other.animalsMax; scale = other.scale; seed = other.seed; }
	/**
	 * Allowed ranges: units 2–12, trees 0–80, barrels 0–40, bots 0–9, difficulty 0–2, animals from
	 * 7 to 14 with min not above max, and scale finite within 0.5–4. A NaN scale fails isFinite.
	 * Any violation throws the same message.
	 */
	public void validate() { if (units < 2 || units > 12 || trees < 0 || trees > 80 || barrels < 0 || barrels > 40 || bots < 0 || bots > 9 || difficulty < 0 || difficulty > 2 || animalsMin < 7 || animalsMax > 14 || animalsMin > animalsMax || !Float.isFinite(scale) || scale < .5f || scale > 4f) throw new IllegalArgumentException("\u06a9\u0627\u0628\u0648\u06cc \u06f2\u2013\u06f1\u06f2\u060c \u062f\u0631\u062e\u062a \u06f0\u2013\u06f8\u06f0\u060c \u0628\u0634\u06a9\u0647 \u06f0\u2013\u06f4\u06f0\u060c \u0631\u0642\u06cc\u0628 \u0631\u0627\u06cc\u0627\u0646\u0647\u200c\u0627\u06cc \u06f0\u2013\u06f9\u060c \u062d\u06cc\u0648\u0627\u0646 \u06f7\u2013\u06f1\u06f4\u060c \u0627\u0646\u062f\u0627\u0632\u0647 \u06f0\u066b\u06f5 \u062a\u0627 \u06f4 \u0628\u0631\u0627\u0628\u0631"); }
	/**
	 * Difficulty indexes a three-entry table, so a value outside 0–2 throws
	 * ArrayIndexOutOfBoundsException; validate first. For example, difficulty 1 gives warmup 7,
	 * cadence 1.45, damage 24 and spread .025. Higher difficulty means a shorter warmup and
	 * cadence, more damage and less spread.
	 */
	public float botWarmup() { return new float[] { 14, 7, 3 }[difficulty]; }
	public float botCadence() { return new float[] { 2.25f, 1.45f, .85f }[difficulty]; }
	public int botDamage() { return new int[] { 16, 24, 34 }[difficulty]; }
	public float botSpread() { return new float[] { .055f, .025f, .006f }[difficulty]; }
}
