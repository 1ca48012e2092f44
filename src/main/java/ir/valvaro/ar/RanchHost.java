/*
 * Runs the hosting side of a networked match. One thread accepts sockets, and each connection is
 * checked on its own thread by a challenge-response proof keyed from the join code. An accepted
 * client gets a member slot plus a read thread and a write thread. A world thread ticks about
 * every 50 ms under the host's lock: it expires long-disconnected members, moves the phase from
 * setup through countdown to play and over, applies queued commands and publishes a snapshot every
 * second tick. Each snapshot is encoded once, decoded into `current` for local use, and handed to
 * every peer's writer through a one-slot reference.
 */
package ir.valvaro.ar;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class RanchHost implements Closeable {
    /**
     * Fixed slots indexed by member id. Slot 0 is the host, and a null slot is free for a joining
     * player or, in begin, for a bot.
     */
    private final Member[] members = new Member[10];
    /**
     * Filled by local and peer commands, which producers drop once 256 are queued. The world
     * thread drains at most 64 per tick.
     */
    private final ConcurrentLinkedQueue<RanchCommand> commands = new ConcurrentLinkedQueue<>();
    /**
     * Handshakes in flight. Accept refuses sockets beyond 20, and each authentication thread
     * releases its place in its finally block.
     */
    private final AtomicInteger handshakes = new AtomicInteger();
    /**
     * Derived from the join code. It verifies client proofs and derives each connection's channel
     * key.
     */
    private final byte[] pinKey;
    private final ServerSocket server;
    public final String code;
    public final int port;
    public volatile boolean open = true;
    /**
     * Last error text, copied into the message of every snapshot published afterwards.
     */
    public volatile String failure = "";
    /**
     * Decoded copy of the latest published snapshot, readable without taking the host lock.
     */
    public volatile RanchSnapshot current;
    private RanchWorld world;
    private RanchConfig config = new RanchConfig();
    /**
     * Compared with `<= RanchSnapshot.COUNTDOWN` to mean the match has not started playing yet.
     */
    private int phase;
    private long serial;
    /**
     * Seconds left before play, reset to 3 on entering setup or countdown.
     */
    private float countdown;

    public RanchHost(String hostName, int port) throws IOException {
        this(hostName, port, RanchWire.code());
    }

    /**
     * If binding fails, the socket is closed before the exception propagates. Port 0 lets the
     * system choose, so `port` reads back the bound port. The host takes slot 0 and a first
     * snapshot is published before either thread starts.
     */
    public RanchHost(String hostName, int port, String code) throws IOException {
        this.code = code;
        this.pinKey = RanchWire.key(code);
        server = new ServerSocket();
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        this.port = server.getLocalPort();
        Member host = new Member();
        host.id = 0;
        host.name = clean(hostName);
        host.token = RanchWire.random(32);
        host.online = true;
        members[0] = host;
        publish();
        thread("ranch-accept", this::accept);
        thread("ranch-world", this::loop);
    }

    /**
     * Daemon threads do not keep the JVM running once all non-daemon threads finish.
     */
    static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Removes control characters, trims, falls back to the default name on null or empty input,
     * and keeps at most 24 characters; for example, "  Ann\n " becomes "Ann".
     */
    static String clean(String value) {
        String clean = value == null ? "بازیکن" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        if (clean.isEmpty()) clean = "بازیکن";
        return clean.substring(0, Math.min(24, clean.length()));
    }

    /**
     * Closing the server socket makes accept throw. A failure is recorded only while the host is
     * still open, so a normal close leaves it unchanged.
     */
    private void accept() {
        while (open) {
            try {
                Socket socket = server.accept();
                // The increment reserves a place before the check, so a rejected socket must undo
                // it here.
                if (handshakes.incrementAndGet() > 20) {
                    handshakes.decrementAndGet();
                    socket.close();
                    continue;
                }
                thread("ranch-auth", () -> {
                    try {
                        authenticate(socket);
                    } catch (Exception ignored) {
                        try {
                            socket.close();
                        } catch (IOException closing) {
                        }
                    } finally {
                        handshakes.decrementAndGet();
                    }
                });
            } catch (IOException closed) {
                if (open) failure = "شبکهٔ میزبان قطع شد";
            }
        }
    }

    /**
     * Order: the host sends magic, version and a 32-byte nonce. The client must echo magic and
     * version, then send its nonce, 32-byte token, name and 32-byte proof. The proof is checked
     * against a MAC over both nonces, the token and the cleaned name. A mismatch gets reply code
     * -1 and the connection closes.
     */
    private void authenticate(Socket socket) throws IOException {
        // Bounds how long a stalled handshake can hold a thread; it is raised to 12 s once the
        // client is accepted.
        socket.setSoTimeout(7_000);
        socket.setTcpNoDelay(true);
        DataInputStream input = new DataInputStream(socket.getInputStream());
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        byte[] hostNonce = RanchWire.random(32);
        output.writeInt(RanchWire.MAGIC);
        output.writeInt(RanchWire.VERSION);
        output.write(hostNonce);
        output.flush();
        if (input.readInt() != RanchWire.MAGIC || input.readInt() != RanchWire.VERSION) {
            throw new IOException("Version");
        }
        byte[] clientNonce = new byte[32];
        byte[] token = new byte[32];
        byte[] proof = new byte[32];
        input.readFully(clientNonce);
        input.readFully(token);
        String name = clean(input.readUTF());
        input.readFully(proof);
        // The name is cleaned before hashing, so the client's proof must cover the same cleaned
        // form.
        byte[] challenge = RanchWire.join(hostNonce, clientNonce, token, name.getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(proof, RanchWire.mac(pinKey, challenge))) {
            output.writeInt(-1);
            output.writeUTF("رمز نادرست است یا نسخه‌ها متفاوت‌اند");
            output.flush();
            socket.close();
            return;
        }
        // Mixing both nonces gives every connection its own key, even when clients share the same
        // join code.
        byte[] channelKey = RanchWire.mac(pinKey, RanchWire.join(hostNonce, clientNonce));
        // Serializes slot lookup and assignment against other handshakes and the world thread.
        synchronized (this) {
            Member member = null;
            for (Member item : members) {
                // A known token from a member not marked left reclaims that slot in any phase,
                // which is how reconnection works.
                if (item != null && !item.left && MessageDigest.isEqual(item.token, token)) {
                    member = item;
                    break;
                }
            }
            // New players join only in the lobby, taking the lowest free id from 1 upward.
            if (member == null && phase == RanchSnapshot.LOBBY) {
                for (int i = 1; i < members.length; i++) {
                    if (members[i] == null) {
                        member = new Member();
                        member.id = i;
                        member.name = name;
                        member.token = RanchWire.random(32);
                        members[i] = member;
                        break;
                    }
                }
            }
            // Reply code -2 covers a full lobby, or an unknown token while a match is running.
            if (member == null) {
                output.writeInt(-2);
                output.writeUTF(phase == RanchSnapshot.LOBBY ? "لابی پر است؛ سقف ۱۰ نفر با میزبان" : "مسابقه بسته شده؛ فقط بازیکن قبلی می‌تواند برگردد");
                output.flush();
                socket.close();
                return;
            }
            // The old peer is closed while it is still `member.peer`, so its offline cleanup runs
            // now and the next lines overwrite it. A late close from it fails the `member.peer ==
            // this` check.
            if (member.peer != null) member.peer.close();
            member.online = true;
            // A reconnecting client must report tracking again before it can be ready.
            member.tracked = false;
            member.peer = new Peer(member, socket, channelKey);
            // The reply sends the id (non-negative, unlike the error codes), the token to keep for
            // reconnecting, and a MAC of "welcome" showing the host holds the same channel key.
            output.writeInt(member.id);
            output.write(member.token);
            output.write(RanchWire.mac(channelKey, "welcome".getBytes(StandardCharsets.UTF_8)));
            output.flush();
            socket.setSoTimeout(12_000);
            member.peer.start();
        }
    }

    /**
     * Allowed only in the lobby. Offline members are dropped, and the rest are set unready and
     * given human teams. Bot count is min(free slots, max(config.bots, 1 if only one human)); for
     * example, 1 human with 0 bots gives 1 bot, and 2 humans asking for 12 give 8. Bots take the
     * lowest free ids, and their member slots stay null.
     */
    public synchronized void begin(RanchConfig requested) {
        if (phase != RanchSnapshot.LOBBY) throw new IllegalStateException("لابی بسته است");
        requested.validate();
        config = new RanchConfig(requested);
        List<RanchWorld.Team> slots = new ArrayList<>();
        for (int id = 0; id < members.length; id++) {
            Member member = members[id];
            if (member != null && !member.online) {
                members[id] = null;
                continue;
            }
            if (member != null) {
                member.ready = false;
                slots.add(new RanchWorld.Team(id, member.name, false));
            }
        }
        int botSlots = Math.min(members.length - slots.size(),
                Math.max(slots.size() == 1 ? 1 : 0, config.bots));
        for (int id = 0; id < members.length && botSlots > 0; id++) {
            if (members[id] == null) {
                slots.add(new RanchWorld.Team(id, "رایانه " + (id + 1), true));
                botSlots--;
            }
        }
        world = new RanchWorld(config, slots);
        phase = RanchSnapshot.SETUP;
        countdown = 3;
        publish();
    }

    /**
     * Works only after a match is over. Remote members who are offline or have left are dropped
     * (the host slot is kept), flags reset, and queued commands are discarded.
     */
    public synchronized void lobby() {
        if (phase != RanchSnapshot.OVER) return;
        phase = RanchSnapshot.LOBBY;
        world = null;
        for (int id = 1; id < members.length; id++) {
            if (members[id] != null && (!members[id].online || members[id].left)) {
                members[id] = null;
            }
        }
        for (Member member : members) {
            if (member != null) {
                member.ready = false;
                member.tracked = false;
            }
        }
        commands.clear();
        publish();
    }

    /**
     * Same rule as a peer's tracking message: losing tracking before play also clears ready.
     */
    public synchronized void tracking(boolean value) {
        members[0].tracked = value;
        if (!value && phase <= RanchSnapshot.COUNTDOWN) members[0].ready = false;
    }

    /**
     * Ignores unknown ids, non-finite angles, angles beyond 3.142 (just over pi), and calls
     * outside setup or countdown. Ready holds only if the member is online and tracked, while the
     * angle is stored either way.
     */
    public synchronized void setReady(int id, boolean ready, float angle) {
        if (id < 0 || id >= members.length || members[id] == null) return;
        if (!RanchMath.finite(angle) || Math.abs(angle) > 3.142f) return;
        Member member = members[id];
        if (phase != RanchSnapshot.SETUP && phase != RanchSnapshot.COUNTDOWN) return;
        member.ready = ready && member.online && member.tracked;
        member.angle = angle;
    }

    /**
     * Local commands are always credited to team 0. They are silently dropped once 256 are queued.
     */
    public void command(RanchCommand command) {
        command.team = 0;
        if (commands.size() < 256) commands.offer(command);
    }

    /**
     * Id 0 is rejected, so the host cannot leave through this method. In the lobby the slot is
     * freed. Otherwise it stays marked left, which forfeits the team and blocks token
     * reconnection.
     */
    public synchronized void leave(int id) {
        if (id <= 0 || id >= members.length || members[id] == null) return;
        Member member = members[id];
        member.left = true;
        member.ready = false;
        if (world != null) world.forfeit(id);
        if (member.peer != null) member.peer.close();
        if (phase == RanchSnapshot.LOBBY) members[id] = null;
    }

    /**
     * Members who left are skipped. Everyone else must be online, ready and tracked.
     */
    private boolean allReady() {
        for (Member member : members) {
            if (member != null && !member.left && (!member.online || !member.ready || !member.tracked))
                return false;
        }
        return true;
    }

    /**
     * Each tick measures its own work and sleeps the rest of 50 ms, at least 1 ms.
     */
    private void loop() {
        long lastClock = System.nanoTime();
        int count = 0;
        while (open) {
            long now = System.nanoTime();
            // Caps the step so a stall does not jump the world far; a 200 ms gap becomes 0.06 s.
            float delta = Math.min(.06f, (now - lastClock) / 1_000_000_000f);
            try {
                synchronized (this) {
                    for (int id = 1; id < members.length; id++) {
                        Member member = members[id];
                        // A remote member offline for over 20 s is marked left. During a match the
                        // team forfeits, and in the lobby the slot is freed. Only Peer.close sets
                        // offlineAt.
                        if (member != null && !member.online && !member.left && member.offlineAt > 0
                                && now - member.offlineAt > 20_000_000_000L) {
                            member.left = true;
                            if (world != null) world.forfeit(id);
                            else members[id] = null;
                        }
                    }
                    // Once everyone is ready in setup, each member's angle becomes its seat; empty
                    // slots stay at 0.
                    if (phase == RanchSnapshot.SETUP && allReady()) {
                        float[] seats = new float[members.length];
                        for (Member member : members)
                            if (member != null) seats[member.id] = member.angle;
                        world.assignSeats(seats);
                        phase = RanchSnapshot.COUNTDOWN;
                        countdown = 3;
                    }
                    if (phase == RanchSnapshot.COUNTDOWN) {
                        // If anyone drops readiness, the phase falls back to setup and the
                        // countdown restarts at 3.
                        if (!allReady()) {
                            phase = RanchSnapshot.SETUP;
                            countdown = 3;
                        } else if ((countdown -= delta) <= 0) {
                            phase = RanchSnapshot.PLAY;
                        }
                    }
                    // Commands are always dequeued, but applied only during play from an online,
                    // tracked, ready member who has not left. Bot team ids have no member, so such
                    // commands are discarded. Kind 4 is a ray shot, and every other kind is passed
                    // to order.
                    for (int limit = 64; limit-- > 0; ) {
                        RanchCommand command = commands.poll();
                        if (command == null) break;
                        Member member = command.team >= 0 && command.team < members.length
                                ? members[command.team] : null;
                        if (phase == RanchSnapshot.PLAY && member != null && member.online && member.tracked
                                && member.ready && !member.left) {
                            if (command.kind == 4) {
                                world.shootCrow(command.team, command.origin, command.direction);
                            } else {
                                world.order(command.team, command.unit, command.kind, command.target,
                                        command.x, command.z);
                            }
                        }
                    }
                    // The world keeps updating after a winner appears, while the phase stays over.
                    if (phase == RanchSnapshot.PLAY || phase == RanchSnapshot.OVER) {
                        world.update(delta);
                        if (world.winner != -1) phase = RanchSnapshot.OVER;
                    }
                    // Publishes every second tick, roughly every 100 ms; begin, lobby and the
                    // constructor also publish directly.
                    if (++count % 2 == 0) publish();
                }
            } catch (Throwable problem) {
                failure = "خطای اجرای میزبان: " + problem.getClass().getSimpleName();
            }
            long work = (System.nanoTime() - now) / 1_000_000L;
            try {
                Thread.sleep(Math.max(1, 50 - work));
            } catch (InterruptedException stopped) {
            }
            // Uses the start time of this tick, so the next delta covers both work and sleep.
            lastClock = now;
        }
    }

    /**
     * Runs under the lock, so phase, slots and world are encoded together. Null or departed
     * members are left out. Decoding the same bytes gives the local side exactly what remote peers
     * receive. Overwriting each peer's `latest` means a slow writer skips stale states.
     */
    private synchronized void publish() {
        try {
            RanchSnapshot value = new RanchSnapshot();
            value.phase = phase;
            value.serial = ++serial;
            value.countdown = countdown;
            value.config = new RanchConfig(config);
            value.world = world;
            value.message = failure;
            for (int id = 0; id < members.length; id++) {
                if (members[id] == null || members[id].left) continue;
                Member member = members[id];
                RanchSnapshot.Slot slot = new RanchSnapshot.Slot();
                slot.id = id;
                slot.name = member.name;
                slot.connected = member.online;
                slot.ready = member.ready;
                slot.tracked = member.tracked;
                slot.angle = member.angle;
                value.slots[id] = slot;
            }
            byte[] encoded = RanchWire.snapshot(value);
            current = RanchWire.snapshot(encoded);
            for (Member member : members)
                if (member != null && member.peer != null) member.peer.latest.set(encoded);
        } catch (IOException impossible) {
            failure = "ارسال وضعیت بازی ممکن نشد";
        }
    }

    /**
     * A second call returns at once. Closing the server ends the accept loop, and closing peers
     * releases their sockets. The world thread stops at its next check of `open`.
     */
    @Override
    public synchronized void close() {
        if (!open) return;
        open = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Member member : members)
            if (member != null && member.peer != null) member.peer.close();
    }

    /**
     * Per-slot state, guarded by the host lock. `token` is the reconnection secret. `tracked`
     * comes from tracking() or message type 0. `offlineAt` is the nanoTime of the last disconnect.
     */
    static final class Member {
        int id;
        String name;
        byte[] token;
        boolean online;
        boolean ready;
        boolean tracked;
        boolean left;
        float angle;
        long offlineAt;
        Peer peer;
    }

    /**
     * One client connection, with a reader that applies messages and a writer that sends the
     * newest snapshot. Either thread ending closes the connection.
     */
    private final class Peer {
        final Member member;
        final Socket socket;
        final RanchWire.Channel channel;
        final AtomicReference<byte[]> latest = new AtomicReference<>();
        volatile boolean alive = true;
        /**
         * Rate-window start and count. A 61st message within one second of the window's start
         * raises an error and closes the connection.
         */
        long rateTime = System.nanoTime();
        int rate;

        Peer(Member member, Socket socket, byte[] key) throws IOException {
            this.member = member;
            this.socket = socket;
            channel = new RanchWire.Channel(socket.getInputStream(), socket.getOutputStream(), key);
        }

        void start() {
            RanchHost.thread("ranch-peer-read", this::read);
            RanchHost.thread("ranch-peer-write", this::write);
        }

        void read() {
            try {
                while (open && alive) {
                    byte[] packet = channel.receive();
                    long ordered = System.nanoTime();
                    if (ordered - rateTime > 1_000_000_000L) {
                        rateTime = ordered;
                        rate = 0;
                    }
                    if (++rate > 60) throw new IOException("Too many commands");
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(packet));
                    // Types: 0 sets tracking, 1 queues a command, 2 sets ready with an angle, 3
                    // leaves. Any other type closes the connection.
                    int type = input.readUnsignedByte();
                    if (type == 0) {
                        boolean value = input.readBoolean();
                        synchronized (RanchHost.this) {
                            // Ignored if this connection has already been replaced by a reconnect.
                            if (member.peer == this) {
                                member.tracked = value;
                                if (!value && phase <= RanchSnapshot.COUNTDOWN) member.ready = false;
                            }
                        }
                    } else if (type == 1) {
                        RanchCommand command = RanchWire.command(input);
                        // The team is overwritten so a client can only command its own slot.
                        command.team = member.id;
                        if (commands.size() < 256) commands.offer(command);
                    } else if (type == 2) {
                        boolean value = input.readBoolean();
                        float angle = input.readFloat();
                        setReady(member.id, value, angle);
                    } else if (type == 3) {
                        leave(member.id);
                        return;
                    } else {
                        throw new IOException("Message type");
                    }
                }
            } catch (Exception disconnected) {
            } finally {
                close();
            }
        }

        void write() {
            try {
                while (open && alive) {
                    // Taking and clearing in one step sends each snapshot once; when nothing is
                    // new, the writer polls again after 15 ms.
                    byte[] snapshot = latest.getAndSet(null);
                    if (snapshot != null) channel.send(snapshot);
                    else Thread.sleep(15);
                }
            } catch (Exception disconnected) {
            } finally {
                close();
            }
        }

        /**
         * Closing the socket unblocks the other thread, whose own close call then returns early.
         * Only the current peer marks the member offline, clears tracking, clears ready before
         * play, and stamps offlineAt, which starts the 20 s grace period.
         */
        void close() {
            if (!alive) return;
            alive = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (RanchHost.this) {
                if (member.peer == this) {
                    member.peer = null;
                    member.online = false;
                    member.tracked = false;
                    if (phase <= RanchSnapshot.COUNTDOWN) member.ready = false;
                    member.offlineAt = System.nanoTime();
                }
            }
        }
    }
}
