package ir.valvaro.ar;

import static ir.valvaro.ar.Screens.await;

/** Drives a hosted match: readies the master and steps the host's world under its lock. */
final class Matches {
    static RanchWorld world(RanchHost host) { return (RanchWorld) Screens.hidden(host, "world"); }

    static void start(RanchHost host) {
        host.tracking(true);
        host.setReady(0, true, 0);
        await(() -> host.current.phase == RanchSnapshot.PLAY);
    }

    /**
     * Plays up to the given seconds of match time at the host loop's step, as fast as it runs.
     * Every 1.2 s the master orders each cowboy at the nearest enemy, or into an enemy farm once
     * no enemy stands, as the host loop carries out its orders.
     */
    static void play(RanchHost host, float seconds) {
        RanchWorld world = world(host);
        for (int step = 0; step < seconds / .06f && world.winner == -1; step++) synchronized (host) {
            world.update(.06f);
            if (step % 20 == 0) for (RanchWorld.Unit unit : world.units) if (unit.team == 0 && unit.alive()) order(world, unit);
        }
    }

    private static void order(RanchWorld world, RanchWorld.Unit unit) {
        RanchWorld.Unit enemy = null;
        for (RanchWorld.Unit other : world.units)
            if (other.team != 0 && other.alive() && (enemy == null || RanchMath.dist(unit.x, unit.z, other.x, other.z) < RanchMath.dist(unit.x, unit.z, enemy.x, enemy.z))) enemy = other;
        if (enemy != null) { if (unit.target != enemy.id) world.order(0, unit.id, 1, enemy.id, 0, 0); return; }
        for (RanchWorld.Farm farm : world.farms) if (farm.owner != 0 && unit.mode != RanchWorld.MOVE)
            for (int i = 0; i < 9 && !world.order(0, unit.id, 0, -1, farm.x + (i % 3 - 1) * .03f, farm.z + (i / 3 - 1) * .03f); i++);
    }

    static void finish(RanchHost host) {
        RanchWorld world = world(host);
        synchronized (host) { for (RanchWorld.Team team : world.teams) if (team != null) world.forfeit(team.id); }
        await(() -> host.current.phase == RanchSnapshot.OVER);
    }

    private Matches() {}
}
