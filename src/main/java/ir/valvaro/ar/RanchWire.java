/*
 * Turns game traffic into bytes and back, and carries it over an authenticated duplex stream. An
 * eight-digit session code becomes a key through key(). Channel then tags every frame with a
 * truncated HMAC-SHA256 and a per-direction counter. Each payload starts with a type byte: 0 for
 * status, 1 for a command, 2 for ready and 20 for a snapshot. Decoding follows the encoders field
 * by field. It rejects counts above fixed caps, non-finite floats and leftover bytes, so any
 * layout change must be made in both the writer and its reader.
 */
package ir.valvaro.ar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Binary protocol: authenticated frames, snapshot codec and command codec.
 */
public final class RanchWire {
    public static final int MAGIC = 1380860744; // RNCH
    /**
     * Largest frame in bytes, counting the 8-byte counter plus the payload: 256 * 1024 = 262144,
     * which leaves at most 262136 bytes of payload.
     */
    public static final int MAX_FRAME = 256 * 1024;
    public static final int PORT = 38961;
    public static final int VERSION = 2;

    /**
     * Fills a new array of size bytes from a fresh SecureRandom; a negative size fails at the
     * array allocation.
     */
    public static byte[] random(int size) {
        byte[] value = new byte[size];
        new SecureRandom().nextBytes(value);
        return value;
    }

    /**
     * Draws a number from 0 to 99,999,999 and zero-pads it to eight digits, so 42 becomes
     * "00000042". Locale.US keeps the digits ASCII, which the [0-9]{8} check in key() needs.
     */
    public static String code() {
        return String.format(Locale.US, "%08d", new SecureRandom().nextInt(100_000_000));
    }

    /**
     * Normalizes the code with PhoneProtocol.digits and requires exactly eight ASCII digits,
     * throwing IllegalArgumentException otherwise. It then derives the key with
     * PhoneProtocol.stretch and a fixed label, so both peers get the same key from the same code.
     */
    public static byte[] key(String code) {
        String value = PhoneProtocol.digits(code);
        if (!value.matches("[0-9]{8}")) throw new IllegalArgumentException("رمز باید ۸ رقم باشد");
        return PhoneProtocol.stretch(value, "AisaFrontier2:");
    }

    /**
     * Returns the 32-byte HMAC-SHA256 of value under key. Security exceptions are rethrown as
     * IllegalStateException, so callers have no checked exception to handle.
     */
    public static byte[] mac(byte[] key, byte[] value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(value);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Concatenates the arrays in argument order, with no lengths or separators, so the parts can
     * only be split again by a reader that knows their sizes. The catch is there only because
     * OutputStream.write declares IOException.
     */
    public static byte[] join(byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (byte[] value : values) out.write(value);
        } catch (IOException ignored) {
        }
        return out.toByteArray();
    }

    /**
     * Reads a 32-bit element count and rejects negatives or anything above limit before any caller
     * loops on it or allocates, so a damaged length cannot force a huge allocation.
     */
    private static int count(DataInputStream in, int limit) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > limit) throw new IOException("Invalid count");
        return value;
    }

    /**
     * Rejects NaN and both infinities, so every decoded coordinate, timer and angle is finite.
     */
    private static float readFiniteFloat(DataInputStream in) throws IOException {
        float value = in.readFloat();
        if (!Float.isFinite(value)) throw new IOException("Invalid number");
        return value;
    }

    /**
     * Writes the nine config fields in the fixed order that config(DataInputStream) reads them
     * back.
     */
    private static void config(DataOutputStream out, RanchConfig config) throws IOException {
        out.writeInt(config.units);
        out.writeInt(config.trees);
        out.writeInt(config.barrels);
        out.writeInt(config.bots);
        out.writeLong(config.seed);
        out.writeFloat(config.scale);
        out.writeInt(config.difficulty);
        out.writeInt(config.animalsMin);
        out.writeInt(config.animalsMax);
    }

    /**
     * Reads the fields in the writer's order and then runs RanchConfig.validate. Its
     * IllegalArgumentException is rewrapped as IOException, so a bad config fails the same way as
     * any other malformed snapshot.
     */
    private static RanchConfig config(DataInputStream in) throws IOException {
        RanchConfig config = new RanchConfig();
        config.units = in.readInt();
        config.trees = in.readInt();
        config.barrels = in.readInt();
        config.bots = in.readInt();
        config.seed = in.readLong();
        config.scale = readFiniteFloat(in);
        config.difficulty = in.readInt();
        config.animalsMin = in.readInt();
        config.animalsMax = in.readInt();
        try {
            config.validate();
            return config;
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes a length prefix and then the raw floats, with no checks. The reader accepts only an
     * even length of at least 6, so an outline written here with fewer than three points will not
     * decode.
     */
    private static void floats(DataOutputStream out, float[] value) throws IOException {
        out.writeInt(value.length);
        for (float number : value) out.writeFloat(number);
    }

    /**
     * Reads a flat list of x,z pairs. The count must be within max, even, and at least 6, which
     * means three points. For example, max 128 allows up to 64 points and max 18 allows up to 9.
     */
    private static float[] floats(DataInputStream in, int max) throws IOException {
        int size = count(in, max);
        if (size < 6 || size % 2 != 0) throw new IOException("Polygon size");
        float[] value = new float[size];
        for (int i = 0; i < size; i++) value[i] = readFiniteFloat(in);
        return value;
    }

    /**
     * Writes the lobby state and, when present, the whole world, led by type byte 20 and VERSION.
     * Slots and teams go out as ten fixed positions, each with a presence flag. The other
     * collections get a count prefix that the decoder checks against its caps.
     */
    public static byte[] snapshot(RanchSnapshot snapshot) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(20);
        out.writeInt(VERSION);
        out.writeLong(snapshot.serial);
        out.writeInt(snapshot.phase);
        out.writeFloat(snapshot.countdown);
        out.writeUTF(snapshot.message);
        config(out, snapshot.config);
        // Exactly ten positions are written. The reader takes each slot's id from its position, so
        // the index itself stands for the id.
        for (int i = 0; i < 10; i++) {
            RanchSnapshot.Slot slot = snapshot.slots[i];
            out.writeBoolean(slot != null);
            if (slot != null) {
                out.writeUTF(slot.name);
                out.writeBoolean(slot.connected);
                out.writeBoolean(slot.ready);
                out.writeBoolean(slot.tracked);
                out.writeFloat(slot.angle);
            }
        }
        RanchWorld world = snapshot.world;
        // When this flag is false, nothing of the world follows and the reader skips the whole
        // world section.
        out.writeBoolean(world != null);
        if (world != null) {
            out.writeFloat(world.time);
            out.writeFloat(world.radius);
            out.writeInt(world.winner);
            out.writeInt(world.crowQuota);
            out.writeInt(world.crowArrived);
            floats(out, world.outline);
            for (int i = 0; i < 10; i++) {
                RanchWorld.Team team = world.teams[i];
                out.writeBoolean(team != null);
                if (team != null) {
                    out.writeUTF(team.name);
                    out.writeBoolean(team.bot);
                    out.writeBoolean(team.eliminated);
                    out.writeBoolean(team.left);
                    out.writeInt(team.score);
                    out.writeFloat(team.banUntil);
                }
            }
            // The reader caps these counts at 10 farms, 150 props, 120 units, 140 animals, 5
            // crows, 512 bullets, 5 blasts and 40 events; a larger list written here makes
            // decoding fail with "Invalid count".
            out.writeInt(world.farms.size());
            for (RanchWorld.Farm farm : world.farms) {
                out.writeInt(farm.id);
                out.writeInt(farm.owner);
                out.writeInt(farm.captor);
                out.writeFloat(farm.x);
                out.writeFloat(farm.z);
                out.writeFloat(farm.angle);
                out.writeFloat(farm.progress);
                out.writeFloat(farm.bound);
                out.writeInt(farm.house);
                floats(out, farm.outline);
            }
            out.writeInt(world.props.size());
            for (RanchWorld.Prop prop : world.props) {
                out.writeInt(prop.type);
                out.writeInt(prop.variant);
                out.writeFloat(prop.x);
                out.writeFloat(prop.z);
                out.writeFloat(prop.r);
                out.writeFloat(prop.h);
                out.writeFloat(prop.angle);
            }
            out.writeInt(world.units.size());
            for (RanchWorld.Unit unit : world.units) {
                out.writeInt(unit.id);
                out.writeInt(unit.team);
                out.writeInt(unit.style);
                out.writeInt(unit.hp);
                out.writeInt(unit.stance);
                out.writeInt(unit.mode);
                out.writeInt(unit.target);
                // The thirteen unit floats go out in exactly this order, which is the same order
                // as the decoder's readFiniteFloat calls.
                for (float number : new float[]{unit.x, unit.z, unit.angle, unit.height, unit.walk,
                        unit.pose, unit.flash, unit.dead, unit.goalX, unit.goalZ, unit.y,
                        unit.fall, unit.land}) out.writeFloat(number);
                out.writeInt(unit.mount);
                out.writeInt(unit.roof);
                out.writeBoolean(unit.descending);
            }
            out.writeInt(world.animals.size());
            for (RanchWorld.Animal animal : world.animals) {
                out.writeInt(animal.id);
                out.writeInt(animal.home);
                out.writeInt(animal.type);
                out.writeInt(animal.mode);
                out.writeBoolean(animal.alive);
                out.writeInt(animal.rider);
                for (float number : new float[]{animal.x, animal.z, animal.angle, animal.phase,
                        animal.walk, animal.death}) out.writeFloat(number);
            }
            out.writeInt(world.crows.size());
            for (RanchWorld.Crow crow : world.crows) {
                out.writeInt(crow.id);
                out.writeInt(crow.state);
                for (float number : new float[]{crow.x, crow.y, crow.z, crow.angle, crow.age})
                    out.writeFloat(number);
            }
            out.writeInt(world.bullets.size());
            for (RanchWorld.Bullet bullet : world.bullets) {
                out.writeInt(bullet.id);
                out.writeInt(bullet.team);
                out.writeInt(bullet.damage);
                for (float number : new float[]{bullet.x, bullet.y, bullet.z, bullet.dx,
                        bullet.dy, bullet.dz}) out.writeFloat(number);
            }
            out.writeInt(world.blasts.size());
            for (RanchWorld.Blast blast : world.blasts) {
                for (float number : new float[]{blast.x, blast.y, blast.z, blast.age})
                    out.writeFloat(number);
            }
            out.writeInt(world.events.size());
            for (RanchWorld.Event event : world.events) {
                out.writeInt(event.serial);
                out.writeInt(event.kind);
                out.writeInt(event.team);
                out.writeFloat(event.x);
                out.writeFloat(event.y);
                out.writeFloat(event.z);
            }
        }
        out.flush();
        // This limit equals the payload limit in Channel.send, so a snapshot that passes here also
        // fits in one frame.
        if (bytes.size() > MAX_FRAME - 8) throw new IOException("Snapshot too large");
        return bytes.toByteArray();
    }

    /**
     * Parses a snapshot payload, starting from its type byte, in the encoder's order. Counts,
     * floats, phase and the nested config are checked as they are read. Any failure surfaces as
     * IOException, and bytes left after the last section are rejected.
     */
    public static RanchSnapshot snapshot(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A wrong type byte and a wrong version give the same error; because || short-circuits,
        // the version is not read at all when the type byte already differs.
        if (in.readUnsignedByte() != 20 || in.readInt() != VERSION) throw new IOException("Game version mismatch");
        RanchSnapshot snapshot = new RanchSnapshot();
        snapshot.serial = in.readLong();
        snapshot.phase = in.readInt();
        // The phase must lie between LOBBY and OVER, both inclusive.
        if (snapshot.phase < RanchSnapshot.LOBBY || snapshot.phase > RanchSnapshot.OVER) throw new IOException("Phase");
        snapshot.countdown = readFiniteFloat(in);
        snapshot.message = in.readUTF();
        snapshot.config = config(in);
        for (int i = 0; i < 10; i++) {
            if (in.readBoolean()) {
                RanchSnapshot.Slot slot = new RanchSnapshot.Slot();
                // The id is not sent; it comes from the slot's position i.
                slot.id = i;
                slot.name = in.readUTF();
                slot.connected = in.readBoolean();
                slot.ready = in.readBoolean();
                slot.tracked = in.readBoolean();
                slot.angle = readFiniteFloat(in);
                snapshot.slots[i] = slot;
            }
        }
        if (in.readBoolean()) {
            RanchWorld world = new RanchWorld();
            snapshot.world = world;
            // The world shares the snapshot's config object instead of reading a separate copy.
            world.config = snapshot.config;
            world.time = readFiniteFloat(in);
            world.radius = readFiniteFloat(in);
            // Integer fields such as winner, owners and ids are taken as sent; only counts, phase
            // and the config are range-checked here.
            world.winner = in.readInt();
            world.crowQuota = in.readInt();
            world.crowArrived = in.readInt();
            world.outline = floats(in, 128);
            for (int i = 0; i < 10; i++) {
                if (in.readBoolean()) {
                    // Java evaluates arguments left to right, so the name is read before the bot
                    // flag, matching the writer's order.
                    RanchWorld.Team team = new RanchWorld.Team(i, in.readUTF(), in.readBoolean());
                    team.eliminated = in.readBoolean();
                    team.left = in.readBoolean();
                    team.score = in.readInt();
                    team.banUntil = readFiniteFloat(in);
                    world.teams[i] = team;
                }
            }
            int farms = count(in, 10);
            for (int i = 0; i < farms; i++) {
                RanchWorld.Farm farm = new RanchWorld.Farm();
                farm.id = in.readInt();
                farm.owner = in.readInt();
                farm.captor = in.readInt();
                farm.x = readFiniteFloat(in);
                farm.z = readFiniteFloat(in);
                farm.angle = readFiniteFloat(in);
                farm.progress = readFiniteFloat(in);
                farm.bound = readFiniteFloat(in);
                farm.house = in.readInt();
                // A farm outline is capped at 18 floats (9 points), while the world outline above
                // allows 128.
                farm.outline = floats(in, 18);
                world.farms.add(farm);
            }
            int props = count(in, 150);
            for (int i = 0; i < props; i++) {
                RanchWorld.Prop prop = new RanchWorld.Prop();
                prop.type = in.readInt();
                prop.variant = in.readInt();
                prop.x = readFiniteFloat(in);
                prop.z = readFiniteFloat(in);
                prop.r = readFiniteFloat(in);
                prop.h = readFiniteFloat(in);
                prop.angle = readFiniteFloat(in);
                world.props.add(prop);
            }
            int units = count(in, 120);
            for (int i = 0; i < units; i++) {
                RanchWorld.Unit unit = new RanchWorld.Unit();
                unit.id = in.readInt();
                unit.team = in.readInt();
                unit.style = in.readInt();
                unit.hp = in.readInt();
                unit.stance = in.readInt();
                unit.mode = in.readInt();
                unit.target = in.readInt();
                unit.x = readFiniteFloat(in);
                unit.z = readFiniteFloat(in);
                unit.angle = readFiniteFloat(in);
                unit.height = readFiniteFloat(in);
                unit.walk = readFiniteFloat(in);
                unit.pose = readFiniteFloat(in);
                unit.flash = readFiniteFloat(in);
                unit.dead = readFiniteFloat(in);
                unit.goalX = readFiniteFloat(in);
                unit.goalZ = readFiniteFloat(in);
                unit.y = readFiniteFloat(in);
                unit.fall = readFiniteFloat(in);
                unit.land = readFiniteFloat(in);
                unit.mount = in.readInt();
                unit.roof = in.readInt();
                unit.descending = in.readBoolean();
                world.units.add(unit);
            }
            int animals = count(in, 140);
            for (int i = 0; i < animals; i++) {
                RanchWorld.Animal animal = new RanchWorld.Animal();
                animal.id = in.readInt();
                animal.home = in.readInt();
                animal.type = in.readInt();
                animal.mode = in.readInt();
                animal.alive = in.readBoolean();
                animal.rider = in.readInt();
                animal.x = readFiniteFloat(in);
                animal.z = readFiniteFloat(in);
                animal.angle = readFiniteFloat(in);
                animal.phase = readFiniteFloat(in);
                animal.walk = readFiniteFloat(in);
                animal.death = readFiniteFloat(in);
                world.animals.add(animal);
            }
            int crows = count(in, 5);
            for (int i = 0; i < crows; i++) {
                RanchWorld.Crow crow = new RanchWorld.Crow();
                crow.id = in.readInt();
                crow.state = in.readInt();
                crow.x = readFiniteFloat(in);
                crow.y = readFiniteFloat(in);
                crow.z = readFiniteFloat(in);
                crow.angle = readFiniteFloat(in);
                crow.age = readFiniteFloat(in);
                world.crows.add(crow);
            }
            int bullets = count(in, 512);
            for (int i = 0; i < bullets; i++) {
                RanchWorld.Bullet bullet = new RanchWorld.Bullet();
                bullet.id = in.readInt();
                bullet.team = in.readInt();
                bullet.damage = in.readInt();
                bullet.x = readFiniteFloat(in);
                bullet.y = readFiniteFloat(in);
                bullet.z = readFiniteFloat(in);
                bullet.dx = readFiniteFloat(in);
                bullet.dy = readFiniteFloat(in);
                bullet.dz = readFiniteFloat(in);
                world.bullets.add(bullet);
            }
            int blasts = count(in, 5);
            for (int i = 0; i < blasts; i++) {
                RanchWorld.Blast blast = new RanchWorld.Blast();
                blast.x = readFiniteFloat(in);
                blast.y = readFiniteFloat(in);
                blast.z = readFiniteFloat(in);
                blast.age = readFiniteFloat(in);
                world.blasts.add(blast);
            }
            int events = count(in, 40);
            for (int i = 0; i < events; i++) {
                RanchWorld.Event event = new RanchWorld.Event();
                event.serial = in.readInt();
                event.kind = in.readInt();
                event.team = in.readInt();
                event.x = readFiniteFloat(in);
                event.y = readFiniteFloat(in);
                event.z = readFiniteFloat(in);
                world.events.add(event);
            }
        }
        // available() on this in-memory stream is the number of unread bytes, so any byte after
        // the last field makes the snapshot invalid.
        if (in.available() != 0) throw new IOException("Trailing snapshot data");
        return snapshot;
    }

    /**
     * Builds a command payload: type byte 1, three ints, two floats, then every element of origin
     * and of direction. With three elements each, that is 1 + 12 + 8 + 24 = 45 bytes.
     */
    public static byte[] command(RanchCommand command) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(command.kind);
        out.writeInt(command.unit);
        out.writeInt(command.target);
        out.writeFloat(command.x);
        out.writeFloat(command.z);
        for (float number : command.origin) out.writeFloat(number);
        for (float number : command.direction) out.writeFloat(number);
        return bytes.toByteArray();
    }

    /**
     * Reads a command body without its type byte, so the caller must already have consumed the
     * leading 1 that command(RanchCommand) writes. Exactly three origin and three direction floats
     * are read, all of which must be finite. No bytes may remain afterwards, as reported by
     * available().
     */
    public static RanchCommand command(DataInputStream in) throws IOException {
        RanchCommand command = new RanchCommand();
        command.kind = in.readInt();
        command.unit = in.readInt();
        command.target = in.readInt();
        command.x = readFiniteFloat(in);
        command.z = readFiniteFloat(in);
        for (int i = 0; i < 3; i++) command.origin[i] = readFiniteFloat(in);
        for (int i = 0; i < 3; i++) command.direction[i] = readFiniteFloat(in);
        if (in.available() != 0) throw new IOException("Trailing command");
        return command;
    }

    /**
     * Two-byte status payload: type 0, then 1 or 0 for tracking.
     */
    public static byte[] status(boolean tracking) {
        return new byte[]{0, (byte) (tracking ? 1 : 0)};
    }

    /**
     * Six-byte ready payload: type 2, the ready flag as 1 or 0, then yaw as a big-endian float,
     * which is ByteBuffer's default order.
     */
    public static byte[] ready(boolean ready, float yaw) {
        return ByteBuffer.allocate(6).put((byte) 2).put((byte) (ready ? 1 : 0))
                .putFloat(yaw).array();
    }

    /** Duplex authenticated frame channel with per-direction monotone counters. */
    public static final class Channel {
        private final DataInputStream in;
        private final DataOutputStream out;
        private final byte[] key;
        /**
         * Counter of the last frame sent; it starts at 0, so the first frame carries 1.
         */
        private long sent;
        /**
         * Counter of the last frame accepted; the next incoming frame must carry exactly received
         * + 1.
         */
        private long received;

        /**
         * Wraps both streams in buffers. The same key array is used to tag and to check frames in
         * both directions.
         */
        public Channel(InputStream in, OutputStream out, byte[] key) {
            this.in = new DataInputStream(new BufferedInputStream(in));
            this.out = new DataOutputStream(new BufferedOutputStream(out));
            this.key = key;
        }

        /**
         * A frame is the 8-byte big-endian counter followed by the payload. The HMAC covers both,
         * and the wire gets the frame length, the frame, then the first 16 bytes of the tag. A
         * 10-byte payload, for example, takes 4 + 18 + 16 = 38 bytes. The method is synchronized
         * so concurrent senders neither interleave bytes nor reuse a counter.
         */
        public synchronized void send(byte[] payload) throws IOException {
            if (payload.length > MAX_FRAME - 8) throw new IOException("Frame too large");
            ByteBuffer header = ByteBuffer.allocate(8 + payload.length);
            // The pre-increment gives the first frame counter 1, matching receive(), which expects
            // received + 1 starting from 0.
            header.putLong(++sent).put(payload);
            byte[] frame = header.array();
            byte[] tag = mac(key, frame);
            out.writeInt(frame.length);
            out.write(frame);
            out.write(tag, 0, 16);
            // The flush pushes the frame through the BufferedOutputStream; without it, the peer
            // could wait on bytes still held in the buffer.
            out.flush();
        }

        /**
         * Blocks until a whole frame and its tag arrive. The minimum size of 9 means the counter
         * plus at least one payload byte, so empty payloads are refused. The tag is compared with
         * MessageDigest.isEqual against the first 16 bytes of the recomputed HMAC. received
         * advances only after both the tag and the counter check out, and the payload is returned
         * without the counter.
         */
        public byte[] receive() throws IOException {
            int size = in.readInt();
            if (size < 9 || size > MAX_FRAME) throw new IOException("Frame length");
            byte[] frame = new byte[size];
            byte[] tag = new byte[16];
            in.readFully(frame);
            in.readFully(tag);
            if (!MessageDigest.isEqual(tag, Arrays.copyOf(mac(key, frame), 16)))
                throw new IOException("Authentication failed");
            // A replayed, skipped or reordered frame breaks the +1 sequence and fails here; the
            // counter is read from the first 8 bytes, where send() wrote it.
            if (ByteBuffer.wrap(frame).getLong() != received + 1) throw new IOException("Repeated/out-of-order frame");
            received++;
            return Arrays.copyOfRange(frame, 8, frame.length);
        }
    }
}
