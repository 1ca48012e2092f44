/*
 * Carries the shared game state: phase, countdown, world, message, config and up to ten player
 * slots, with counts of connected and ready players.
 */
package ir.valvaro.ar;

public final class RanchSnapshot {
    /**
     * RanchSession compares phases by number, so their order from LOBBY to OVER must be kept.
     */
    public static final int LOBBY = 0;
    public static final int SETUP = 1;
    public static final int COUNTDOWN = 2;
    public static final int PLAY = 3;
    public static final int OVER = 4;

    public int phase = LOBBY;
    public int connected() {
        int out = 0;
        for (Slot s : slots) if (s != null && s.connected) out++;
        return out;
    }

    public int ready() {
        int out = 0;
        for (Slot s : slots) if (s != null && s.connected && s.ready) out++;
        return out;
    }

    public long serial;
    public float countdown;

    public RanchWorld world;

    public String message = "";

    public RanchConfig config = new RanchConfig();

    /**
     * Entries may be null, and both counters skip them.
     */
    public final Slot[] slots = new Slot[10];

    public static final class Slot {
        public int id;
        public String name;
        public boolean connected;
        public boolean ready;
        public boolean tracked;
        public float angle;
    }
}
