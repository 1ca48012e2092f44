/*
 * Tests the game rules without any screen: config limits, the snapshot and command codecs, the
 * authenticated frame channel, unit orders, farm capture, crows and blasts, seat assignment,
 * terrain geometry, paths, ray tests, room frames and model file headers. Worlds come from the
 * `world` helper with a fixed seed, so each layout repeats from run to run. Each check corrupts
 * one thing at a time from a valid start, so a failure points at a single rule.
 */
package ir.valvaro.ar;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
    /**
     * Builds a small world with 3 units per team, 10 trees and 5 barrels. When `bot` is set, only
     * the last team is a bot; for example, `teams = 3` makes teams 0 and 1 human and team 2 a bot.
     */
    private static RanchWorld world(long seed, boolean bot, int teams) {
        RanchConfig config = new RanchConfig();
        config.units = 3; config.trees = 10; config.barrels = 5; config.seed = seed;
        List<RanchWorld.Team> players = new ArrayList<>();
        for (int id = 0; id < teams; id++) players.add(new RanchWorld.Team(id, "تیم " + id, bot && id == teams - 1));
        return new RanchWorld(config, players);
    }

    @Test public void configRanges() {
        new RanchConfig().validate();
        // Each change breaks one field of an otherwise default config. The pairs 1/13 and .4/4.1
        // show that both ends of the unit and scale ranges are checked. The last four cases cover
        // a minimum above the maximum and a NaN scale.
        List<Consumer<RanchConfig>> bad = List.of(c -> c.units = 1, c -> c.units = 13, c -> c.trees = 81, c -> c.barrels = -1,
                c -> c.bots = 10, c -> c.difficulty = 3, c -> c.animalsMin = 6, c -> c.animalsMax = 15,
                c -> { c.animalsMin = 10; c.animalsMax = 9; }, c -> c.scale = Float.NaN, c -> c.scale = .4f, c -> c.scale = 4.1f);
        for (Consumer<RanchConfig> change : bad) {
            RanchConfig config = new RanchConfig();
            change.accept(config);
            assertThrows(IllegalArgumentException.class, config::validate);
        }
        // At difficulty 2, the bot damage and warmup come out as 34 and 3 s.
        RanchConfig hard = new RanchConfig();
        hard.difficulty = 2;
        assertEquals(34, hard.botDamage());
        assertEquals(3f, hard.botWarmup(), 0);
    }

    /**
     * A playing snapshot with a three-team world that has a bot and one connected slot. The single
     * update step lets it carry state beyond the freshly built world.
     */
    private static RanchSnapshot snapshot() {
        RanchSnapshot snapshot = new RanchSnapshot();
        snapshot.phase = RanchSnapshot.PLAY;
        snapshot.serial = 9;
        snapshot.world = world(5, true, 3);
        snapshot.config = snapshot.world.config;
        RanchSnapshot.Slot slot = new RanchSnapshot.Slot();
        slot.name = "مستر"; slot.connected = true; slot.angle = 1.5f;
        snapshot.slots[0] = slot;
        snapshot.world.update(.06f);
        return snapshot;
    }

    @Test public void snapshotCodec() throws IOException {
        RanchSnapshot snapshot = snapshot();
        byte[] bytes = RanchWire.snapshot(snapshot);
        RanchSnapshot back = RanchWire.snapshot(bytes);
        // Re-encoding the decoded snapshot must give the same bytes, which checks that the round
        // trip loses nothing.
        assertArrayEquals(bytes, RanchWire.snapshot(back));
        assertEquals(snapshot.world.units.size(), back.world.units.size());
        assertEquals("مستر", back.slots[0].name);
        byte[] version = bytes.clone();
        // Changing the byte at offset 4 to 3 must make decoding fail.
        version[4] = 3;
        assertThrows(IOException.class, () -> RanchWire.snapshot(version));
        assertThrows(IOException.class, () -> RanchWire.snapshot(Arrays.copyOf(bytes, bytes.length + 1)));
        assertThrows(IOException.class, () -> RanchWire.snapshot(Arrays.copyOf(bytes, bytes.length - 1)));
        // The encoder writes a NaN countdown, six crows or phase 5 without complaint. Only the
        // decoder rejects them.
        snapshot.countdown = Float.NaN;
        byte[] infinite = RanchWire.snapshot(snapshot);
        assertThrows(IOException.class, () -> RanchWire.snapshot(infinite));
        // Each field is restored before the next case, so every rejection comes from a single bad
        // field.
        snapshot.countdown = 0;
        while (snapshot.world.crows.size() < 6) snapshot.world.crows.add(new RanchWorld.Crow());
        byte[] crowded = RanchWire.snapshot(snapshot);
        assertThrows(IOException.class, () -> RanchWire.snapshot(crowded));
        snapshot.world.crows.clear();
        snapshot.phase = 5;
        byte[] phase = RanchWire.snapshot(snapshot);
        assertThrows(IOException.class, () -> RanchWire.snapshot(phase));
    }

    /**
     * Reads the leading byte, which must be 1, and then parses the rest with the stream form of
     * `RanchWire.command`.
     */
    private static RanchCommand decode(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(1, in.readUnsignedByte());
        return RanchWire.command(in);
    }

    @Test public void commandCodec() throws IOException {
        RanchCommand crow = decode(RanchWire.command(RanchCommand.crow(new float[]{1, 2, 3}, new float[]{0, -1, 0})));
        // A crow command decodes as kind 4 with its origin unchanged.
        assertEquals(4, crow.kind);
        assertArrayEquals(new float[]{1, 2, 3}, crow.origin, 0);
        RanchCommand move = decode(RanchWire.command(RanchCommand.order(0, 101, -1, .25f, -.5f)));
        assertEquals(101, move.unit);
        assertEquals(-.5f, move.z, 0);
        byte[] bytes = RanchWire.command(move);
        // A single trailing byte or an infinite coordinate makes decoding throw.
        assertThrows(IOException.class, () -> decode(Arrays.copyOf(bytes, bytes.length + 1)));
        assertThrows(IOException.class, () -> decode(RanchWire.command(RanchCommand.order(0, 1, -1, Float.POSITIVE_INFINITY, 0))));
    }

    @Test public void channelRefusesTamperedAndReplayedFrames() throws IOException {
        // The sender's input stream is empty because it only writes. Frames pile up in `wire`, one
        // after another.
        byte[] key = RanchWire.random(32);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        RanchWire.Channel sender = new RanchWire.Channel(new ByteArrayInputStream(new byte[0]), wire, key);
        sender.send(new byte[]{7, 8, 9});
        byte[] first = wire.toByteArray();
        sender.send(new byte[]{10});
        byte[] both = wire.toByteArray();
        // Both frames are read back in the order they were sent.
        RanchWire.Channel reader = new RanchWire.Channel(new ByteArrayInputStream(both), wire, key);
        assertArrayEquals(new byte[]{7, 8, 9}, reader.receive());
        assertArrayEquals(new byte[]{10}, reader.receive());
        byte[] tampered = first.clone();
        // A single flipped bit inside the first frame must fail authentication with the exact
        // message checked below.
        tampered[13] ^= 1;
        IOException wrong = assertThrows(IOException.class, () -> new RanchWire.Channel(new ByteArrayInputStream(tampered), wire, key).receive());
        assertEquals("Authentication failed", wrong.getMessage());
        // The same frame sent twice in a row: the first copy is accepted and the second is
        // refused.
        RanchWire.Channel replay = new RanchWire.Channel(new ByteArrayInputStream(RanchWire.join(first, first)), wire, key);
        assertArrayEquals(new byte[]{7, 8, 9}, replay.receive());
        assertThrows(IOException.class, replay::receive);
        // A frame read with a fresh random key must also be refused.
        assertThrows(IOException.class, () -> new RanchWire.Channel(new ByteArrayInputStream(first), wire, RanchWire.random(32)).receive());
        // The derived key must differ from the plain UTF-8 bytes of the prefixed passcode string.
        assertFalse(Arrays.equals("AisaFrontier2:12345678".getBytes(StandardCharsets.UTF_8), RanchWire.key("12345678")));
    }

    /**
     * Returns the first unit of the team whose mount and roof links match the two flags, where -1
     * means no link. Returns null if no unit matches.
     */
    private static RanchWorld.Unit unit(RanchWorld world, int team, boolean mounted, boolean roof) {
        for (RanchWorld.Unit unit : world.units) if (unit.team == team && (unit.mount >= 0) == mounted && (unit.roof >= 0) == roof) return unit;
        return null;
    }

    @Test public void orders() {
        RanchWorld world = world(3, false, 2);
        RanchWorld.Unit foot = unit(world, 0, false, false), rider = unit(world, 0, true, false), roof = unit(world, 0, false, true);
        RanchWorld.Unit enemy = world.units.get(world.units.size() - 1);
        // Refusals, each returning false: a point at (5, 5), a NaN coordinate, an enemy's unit, an
        // attack on the team's own rider, kind 2 with value 4, kind 7, and kind 6 from a unit not
        // on a roof.
        assertFalse(world.order(0, foot.id, 0, -1, 5, 5));
        assertFalse(world.order(0, foot.id, 0, -1, Float.NaN, 0));
        assertFalse(world.order(0, enemy.id, 3, -1, 0, 0));
        assertFalse(world.order(0, foot.id, 1, rider.id, 0, 0));
        assertFalse(world.order(0, foot.id, 2, 4, 0, 0));
        assertFalse(world.order(0, foot.id, 7, -1, 0, 0));
        assertFalse(world.order(0, foot.id, 6, -1, 0, 0));
        assertTrue(world.order(0, foot.id, 0, -1, foot.x + .01f, foot.z));
        assertEquals(RanchWorld.MOVE, foot.mode);
        assertTrue(world.order(0, foot.id, 1, enemy.id, 0, 0));
        assertEquals(enemy.id, foot.target);
        // Kind 3 returns the unit to IDLE after the attack order.
        assertTrue(world.order(0, foot.id, 3, -1, 0, 0));
        assertEquals(RanchWorld.IDLE, foot.mode);
        assertTrue(world.order(0, foot.id, 2, RanchWorld.CRAWL, 0, 0));
        assertEquals(RanchWorld.CRAWL, foot.stance);
        int horse = rider.mount;
        // Kind 5 clears the link on both sides: the rider's mount and the animal's rider.
        assertTrue(world.order(0, rider.id, 5, -1, 0, 0));
        assertEquals(-1, rider.mount);
        assertEquals(-1, world.animal(horse).rider);
        assertTrue(world.order(0, roof.id, 6, -1, 0, 0));
        assertTrue(roof.descending);
        // Twenty steps of 0.06 s give 1.2 s, enough for the roof unit to finish descending to y =
        // 0.
        for (int i = 0; i < 20; i++) world.update(.06f);
        assertFalse(roof.descending);
        assertEquals(0, roof.y, 0);
        // After forfeiting, the team can no longer give orders and no unit of it is counted as
        // living.
        world.forfeit(0);
        assertFalse(world.canOrder(0));
        assertEquals(0, world.living(0));
    }

    @Test public void captureNeedsAnEmptyFarmAndThreeSeconds() {
        RanchWorld world = world(4, false, 2);
        RanchWorld.Farm farm = world.farms.get(0);
        int owner = farm.owner, invader = 1 - owner;
        RanchWorld.Unit raider = unit(world, invader, false, false);
        // Places one invader unit at the farm's local origin.
        float[] inside = farm.point(0, 0);
        raider.x = inside[0]; raider.z = inside[1];
        // 60 steps is 3.6 s, longer than a capture takes, yet the owner stays because the farm is
        // not empty.
        for (int i = 0; i < 60; i++) world.update(.06f);
        assertEquals(owner, farm.owner);
        float[] away = null;
        // Scans a 0.01 grid for a spot that is at least 0.02 inside the field, clear of props and
        // farms, and more than 0.35 from the raider.
        for (float x = -1; x <= 1 && away == null; x += .01f) for (float z = -1; z <= 1 && away == null; z += .01f) {
            boolean free = RanchTerrain.contains(world.outline, x, z, -.02f) && !world.staticInside(x, z, .02f) && RanchMath.dist(x, z, raider.x, raider.z) > .35f;
            for (RanchWorld.Farm other : world.farms) free &= !other.contains(x, z, .02f);
            if (free) away = new float[]{x, z};
        }
        // Moves every unit of the owner there, and idles them so no standing order moves them.
        for (RanchWorld.Unit unit : world.units) if (unit.team == owner) { unit.x = away[0]; unit.z = away[1]; unit.mode = RanchWorld.IDLE; }
        world.update(.06f);
        // One step with the farm held only by the invader is enough to mark it as captor.
        assertEquals(invader, farm.captor);
        int score = world.teams[invader].score;
        // 52 more steps give 3.12 s, plus the first step 3.18 s, just past the three seconds. The
        // capture then gives ownership, 50 points and a CAPTURE event.
        for (int i = 0; i < 52; i++) world.update(.06f);
        assertEquals(invader, farm.owner);
        assertEquals(score + 50, world.teams[invader].score);
        boolean captured = false;
        for (RanchWorld.Event event : world.events) captured |= event.kind == RanchWorld.CAPTURE && event.team == invader;
        assertTrue(captured);
    }

    @Test public void crowsAndBlasts() {
        RanchWorld world = world(6, false, 2);
        RanchWorld.Crow crow = world.crows.get(0);
        // The shooter stands 0.3 above and 0.3 behind the crow in z, and aims at it along a unit
        // direction.
        float[] origin = {crow.x, crow.y + .3f, crow.z + .3f};
        float[] aim = RanchMath.direction(crow.x - origin[0], crow.y - origin[1], crow.z - origin[2]);
        // A direction of length 2 is refused even though it points at the crow. The origin moved
        // to y = 2 and the reversed aim are refused as well.
        assertFalse(world.shootCrow(0, origin, new float[]{aim[0] * 2, aim[1] * 2, aim[2] * 2}));
        assertFalse(world.shootCrow(0, new float[]{origin[0], 2, origin[2]}, aim));
        assertFalse(world.shootCrow(0, origin, new float[]{-aim[0], -aim[1], -aim[2]}));
        // A hit sets the crow's state to 1 and gives team 0 five points. The same crow cannot be
        // hit a second time.
        assertTrue(world.shootCrow(0, origin, aim));
        assertEquals(1, crow.state);
        assertEquals(5, world.teams[0].score);
        assertFalse(world.shootCrow(0, origin, aim));
        // Within 40 steps (2.4 s) the hit crow turns into a blast and is removed from the list.
        for (int i = 0; i < 40 && world.blasts.isEmpty(); i++) world.update(.06f);
        assertEquals(1, world.blasts.size());
        assertFalse(world.crows.contains(crow));

        RanchWorld quiet = world(6, false, 2);
        RanchWorld.Animal animal = quiet.animals.get(0);
        // A blast charged to team 1 at the animal's mid-height kills it. Team 1 is then barred
        // from orders until three seconds later, and an ANIMAL event is raised.
        quiet.blast(animal.x, animal.height() * .5f, animal.z, 1);
        assertFalse(animal.alive);
        assertEquals(quiet.time + 3, quiet.teams[1].banUntil, 0);
        assertFalse(quiet.canOrder(1));
        boolean animalEvent = false;
        for (RanchWorld.Event event : quiet.events) animalEvent |= event.kind == RanchWorld.ANIMAL && event.team == 1;
        assertTrue(animalEvent);
    }

    @Test public void seatsFollowBearings() {
        RanchWorld world = world(8, true, 3);
        float[] seats = new float[10];
        RanchWorld.Farm first = world.farms.get(2), second = world.farms.get(0);
        // Seats are bearings measured as `atan2(x, z)` from the field's centre. Seat 0 faces farm
        // 2 and seat 1 faces farm 0.
        seats[0] = (float) Math.atan2(first.x, first.z);
        seats[1] = (float) Math.atan2(second.x, second.z);
        world.assignSeats(seats);
        assertEquals(0, first.owner);
        assertEquals(1, second.owner);
        // Team 2 has no bearing, so it gets the farm left over.
        assertEquals(2, world.farms.get(1).owner);
        for (RanchWorld.Unit unit : world.units) {
            // Unit ids are the team times 100 plus an index, so id 101 belongs to team 1.
            assertEquals(unit.team, unit.id / 100);
            if (unit.mount >= 0) assertEquals(unit.id, world.animal(unit.mount).rider);
        }
        for (int team = 0; team < 3; team++) assertEquals(3, world.living(team));
    }

    @Test public void terrain() {
        // Polygons are flat x,z pairs. In the unit square, distance is signed: 0.25 from the left
        // edge inside, and -0.5 at a point half a unit outside.
        float[] square = {0, 0, 1, 0, 1, 1, 0, 1};
        assertEquals(1, RanchTerrain.area(square), 1e-6);
        assertEquals(.25f, RanchTerrain.distance(square, .25f, .5f), 1e-6);
        assertEquals(-.5f, RanchTerrain.distance(square, 1.5f, .5f), 1e-6);
        // A positive margin admits points up to that far outside the polygon, while a negative
        // margin requires points at least that far inside. A two-point outline contains nothing.
        assertTrue(RanchTerrain.contains(square, 1.05f, .5f, .1f));
        assertFalse(RanchTerrain.contains(square, .05f, .5f, -.1f));
        assertFalse(RanchTerrain.contains(new float[]{0, 0, 1, 1}, .5f, .5f, 1));
        // The hull drops the interior point (.5, .5) and the collinear (.5, 0), leaving four
        // corners, which is 8 floats with area 1.
        float[] hull = RanchTerrain.hull(List.of(new float[]{0, 0}, new float[]{1, 0}, new float[]{.5f, .5f}, new float[]{1, 1}, new float[]{0, 1}, new float[]{.5f, 0}));
        assertEquals(8, hull.length);
        assertEquals(1, RanchTerrain.area(hull), 1e-6);
        assertArrayEquals(new float[]{1, 1}, RanchTerrain.extent(hull), 0);
        Random random = new Random(2);
        for (int i = 0; i < 20; i++) {
            float area = RanchTerrain.area(RanchTerrain.polygon(random));
            // Random field polygons must stay within 11% of the fixed reference area.
            assertTrue(area > .12473999f * .89f && area < .12473999f * 1.11f);
        }
        RanchWorld world = world(9, false, 5);
        for (RanchWorld.Farm a : world.farms) {
            // In a five-team world, farms are spaced by more than their bounds combined, and each
            // farm corner mapped into the room lies 0.1 inside the field.
            for (RanchWorld.Farm b : world.farms) if (a != b) assertTrue(RanchMath.dist(a.x, a.z, b.x, b.z) > a.bound + b.bound);
            for (int i = 0; i < a.outline.length; i += 2) {
                float[] corner = a.point(a.outline[i], a.outline[i + 1]);
                assertTrue(RanchTerrain.contains(world.outline, corner[0], corner[1], -.1f));
            }
        }
    }

    @Test public void pathsAvoidProps() {
        RanchWorld world = world(10, false, 2);
        RanchPath path = new RanchPath(world);
        RanchWorld.Farm a = world.farms.get(0), b = world.farms.get(1);
        // Routes from the centre of one farm to the centre of another. The waypoints exclude the
        // start point.
        List<float[]> route = path.route(a.x, a.z, b.x, b.z);
        assertFalse(route.isEmpty());
        float[] end = route.get(route.size() - 1);
        assertTrue(RanchMath.dist(end[0], end[1], b.x, b.z) < .2f);
        float[] previous = {a.x, a.z};
        for (float[] point : route) {
            assertFalse(world.staticInside(point[0], point[1], .008f));
            assertTrue(RanchTerrain.contains(world.outline, point[0], point[1], -.008f));
            // Each hop, starting from the first farm's centre, is shorter than 0.2, and every
            // waypoint keeps 0.008 clear of props and the field's edge.
            assertTrue(RanchMath.dist(previous[0], previous[1], point[0], point[1]) < .2f);
            previous = point;
        }
        // A target far outside the field gives an empty route.
        assertTrue(path.route(a.x, a.z, 50, 50).isEmpty());
    }

    @Test public void rayTestsAndFrame() {
        float[] origin = {0, 0, 0}, down = {0, 0, -1};
        // A ray along -z meets the sphere of radius 1 at z = -5 after 5 - 1 = 4. Moving the centre
        // 3 to the side makes it miss, and an origin at the centre gives 0.
        assertEquals(4, RanchMath.sphere(origin, down, 0, 0, -5, 1), 1e-5);
        assertEquals(Float.POSITIVE_INFINITY, RanchMath.sphere(origin, down, 3, 0, -5, 1), 0);
        assertEquals(0, RanchMath.sphere(origin, down, 0, 0, 0, 1), 0);
        float[] side = {-1, .05f, 0};
        // The ray from x = -1 at y = 0.05 meets the cylinder wall at x = -0.1, giving 0.9. A ray
        // at y = 0.2 passes above it, and a downward ray at x = 0.5 misses its side.
        assertEquals(.9f, RanchMath.cylinder(side, new float[]{1, 0, 0}, 0, 0, .1f, .1f), 1e-5);
        assertEquals(Float.POSITIVE_INFINITY, RanchMath.cylinder(new float[]{-1, .2f, 0}, new float[]{1, 0, 0}, 0, 0, .1f, .1f), 0);
        assertEquals(Float.POSITIVE_INFINITY, RanchMath.cylinder(new float[]{.5f, 1, 0}, new float[]{0, -1, 0}, 0, 0, .1f, .1f), 0);
        float turned = (float) Math.PI / 2;
        // A quarter turn brings the 0.043 half-extent to face the ray: 1 - 0.043 = 0.957, against
        // 1 - 0.1 = 0.9 with no turn.
        assertEquals(.957f, RanchMath.box(side, new float[]{1, 0, 0}, 0, 0, turned, .1f, .043f, .1f), 1e-4);
        assertEquals(.9f, RanchMath.box(side, new float[]{1, 0, 0}, 0, 0, 0, .1f, .043f, .1f), 1e-4);
        // The angle distance wraps through ±π: 2π - 6.2 ≈ 0.083.
        assertEquals(.083f, RanchMath.angleDistance(3.1f, -3.1f), 1e-3);
        // A frame is refused for points 0.2 or 3.1 apart, or with a 0.05 height difference across
        // a distance of 1.
        assertThrows(IllegalArgumentException.class, () -> RanchMath.frame(new float[]{0, 0, 0}, new float[]{.2f, 0, 0}));
        assertThrows(IllegalArgumentException.class, () -> RanchMath.frame(new float[]{0, 0, 0}, new float[]{3.1f, 0, 0}));
        assertThrows(IllegalArgumentException.class, () -> RanchMath.frame(new float[]{0, 0, 0}, new float[]{1, .05f, 0}));
        float[] frame = RanchMath.frame(new float[]{1, 0, 2}, new float[]{2, 0, 2});
        assertArrayEquals(new float[]{1, 0, 0}, RanchMath.point(frame, new float[]{0, 0, 1}, 0), 1e-6f);
        assertArrayEquals(new float[]{1, 0, 1}, RanchMath.point(frame, new float[]{1, 0, 0}, 1), 1e-6f);
        assertArrayEquals(new float[]{1, 0, 0}, RanchMath.inversePoint(frame, new float[]{1, 0, 1}), 1e-6f);
        assertArrayEquals(new float[]{-2, 0, 0}, RanchOptics.local(frame, new float[]{1, 0, 6}, 2), 1e-5f);
    }

    /**
     * Writes a synthetic model: magic, the int 1, the bone count, then for each bone a parent
     * index, three zero floats, the int 3 and 33 copies of `value`. Every bone takes its
     * predecessor as parent except the last, which takes `parent`; with 2 bones and `parent = 0`,
     * the parents are -1 and 0.
     */
    private static byte[] model(int magic, int count, int parent, float value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(magic); out.writeInt(1); out.writeInt(count);
        for (int bone = 0; bone < count; bone++) {
            out.writeInt(bone == count - 1 ? parent : bone - 1);
            for (int i = 0; i < 3; i++) out.writeFloat(0);
            out.writeInt(3);
            for (int i = 0; i < 33; i++) out.writeFloat(value);
        }
        return bytes.toByteArray();
    }

    @Test public void modelHeaders() throws IOException {
        try (FileInputStream in = new FileInputStream("src/main/assets/cowboys/2.cwb")) { assertEquals(2, new CowboyModel(in).style); }
        try (FileInputStream in = new FileInputStream("src/main/assets/ranch/crow.rwg")) { assertTrue(new RanchModel(in).count >= 3); }
        // Two bones pack into 72 floats, that is 36 per bone.
        assertEquals(2, new RanchModel(new ByteArrayInputStream(model(0x52574731, 2, 0, 1))).count);
        assertEquals(72, new RanchModel(new ByteArrayInputStream(model(0x52574731, 2, 0, 1))).packed().length);
        // Rejected: a different magic, a last bone naming itself as parent, 23 bones, and NaN
        // values.
        assertThrows(IOException.class, () -> new RanchModel(new ByteArrayInputStream(model(0x52574732, 2, 0, 1))));
        assertThrows(IOException.class, () -> new RanchModel(new ByteArrayInputStream(model(0x52574731, 2, 1, 1))));
        assertThrows(IOException.class, () -> new RanchModel(new ByteArrayInputStream(model(0x52574731, 23, 0, 1))));
        assertThrows(IOException.class, () -> new RanchModel(new ByteArrayInputStream(model(0x52574731, 2, 0, Float.NaN))));
        byte[] cowboy;
        try (FileInputStream in = new FileInputStream("src/main/assets/cowboys/0.cwb")) { cowboy = in.readAllBytes(); }
        // Flipping bit 0x40 at offset 0, 15 or 19 of a real cowboy file must make loading throw.
        for (int at : new int[]{0, 15, 19}) {
            byte[] broken = cowboy.clone();
            broken[at] ^= 0x40;
            assertThrows(IOException.class, () -> new CowboyModel(new ByteArrayInputStream(broken)));
        }
        assertEquals(.34f, CowboyModel.height(-1), 0);
    }
}
