package ir.valvaro.ar;

import static ir.valvaro.ar.Screens.await;

import java.lang.reflect.Field;

/** Drives a hosted match: readies the master and steps the host's world under its lock. */
final class Matches {
    static RanchWorld world(RanchHost host) {
        try {
            Field field = RanchHost.class.getDeclaredField("world");
            field.setAccessible(true);
            return (RanchWorld) field.get(host);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    static void start(RanchHost host) {
        host.tracking(true);
        host.setReady(0, true, 0);
        await(() -> host.current.phase == RanchSnapshot.PLAY);
    }

    /** Plays up to the given seconds of match time at the host loop's step, as fast as it runs. */
    static void play(RanchHost host, float seconds) {
        RanchWorld world = world(host);
        for (int step = 0; step < seconds / .06f && world.winner == -1; step++) synchronized (host) { world.update(.06f); }
    }

    static void finish(RanchHost host) {
        RanchWorld world = world(host);
        synchronized (host) { for (RanchWorld.Team team : world.teams) if (team != null) world.forfeit(team.id); }
        await(() -> host.current.phase == RanchSnapshot.OVER);
    }

    private Matches() {}
}
