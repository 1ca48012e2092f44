/*
 * Plain JUnit tests, run without a screen, that cover a host's match against a bot, a dropped
 * player's reconnect and forfeit over loopback, the PhoneProtocol helpers, and Rotation math.
 * Tests keep any host or client they open in a field so close shuts it down even when an assertion
 * fails. Screens.await polls until state changed by other threads matches.
 */
package ir.valvaro.ar;

import static ir.valvaro.ar.Screens.await;
import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;

/** Jobs that run without a screen: the master's match, reconnection and the public calls. */
public class HostTest {
    /**
     * Kept as fields so close runs after each test whatever its outcome.
     */
    private RanchHost host;
    private RanchClient client;

    @After public void close() {
        if (client != null) client.close();
        if (host != null) host.close();
    }

    /**
     * A small fixed match: two units, no trees or barrels, and seed 1 so every run builds the same
     * board.
     */
    private static RanchConfig config() {
        RanchConfig config = new RanchConfig();
        config.units = 2; config.trees = 0; config.barrels = 0; config.difficulty = 2; config.seed = 1;
        return config;
    }

    /**
     * With no one joined, team 1 is a bot. The end is accepted if winner is -2, or if the winner
     * holds 2 lands with a score of at least 50; either way at least one team must be eliminated.
     */
    @Test public void botMatchPlaysToTheEnd() throws Exception {
        host = new RanchHost("مستر", 0);
        host.begin(config());
        assertTrue(host.current.world.teams[1].bot);
        Matches.start(host);
        Matches.play(host, 900);
        await(() -> host.current.phase == RanchSnapshot.OVER);
        RanchWorld world = host.current.world;
        assertTrue(world.winner == -2 || world.lands(world.winner) == 2 && world.teams[world.winner].score >= 50);
        assertTrue(world.teams[0].eliminated || world.teams[1].eliminated);
    }

    /**
     * First drop with open still true: the client reconnects with id 1 and its team has not left.
     * Second drop with open false: the slot shows disconnected, but the team stays until offlineAt
     * is moved back.
     */
    @Test public void droppedPlayerKeepsSeatThenForfeits() throws Exception {
        host = new RanchHost("مستر", 0);
        client = new RanchClient(InetAddress.getLoopbackAddress(), host.port, host.code, "سارا", null);
        await(() -> client.connected && client.id == 1);
        host.begin(config());
        client.tracking = true;
        client.ready(true, 0);
        Matches.start(host);
        client.dropForTest();
        await(() -> client.connected);
        assertEquals(1, client.id);
        await(() -> host.current.slots[1].connected);
        assertFalse(host.current.world.teams[1].left);
        client.open = false;
        client.dropForTest();
        await(() -> !host.current.slots[1].connected);
        assertFalse(host.current.world.teams[1].left);
        // Reaches the private members array by reflection and moves slot 1's offlineAt back by
        // 20_000_000_000, so the host sees it as offline long enough to drop the team; the write
        // is done while holding host's monitor.
        synchronized (host) { ((RanchHost.Member[]) Screens.hidden(host, "members"))[1].offlineAt -= 20_000_000_000L; }
        await(() -> host.current.world.teams[1].left);
        assertTrue(host.current.world.teams[1].eliminated);
        assertNull(host.current.slots[1]);
    }

    /**
     * decode must return null for a wrong key, a wrong expected type or a changed byte. encode
     * must refuse a 15-byte body, codeKey a 7-digit code, and swapping the two nonces must change
     * sessionKey.
     */
    @Test public void phoneProtocolPackets() throws Exception {
        byte[] key = PhoneProtocol.codeKey("۱۲۳۴۵۶۷۸"), body = PhoneProtocol.random(16);
        byte[] packet = PhoneProtocol.encode(PhoneProtocol.HELLO, body, key);
        assertEquals(PhoneProtocol.HELLO, PhoneProtocol.type(packet));
        assertArrayEquals(body, PhoneProtocol.decode(packet, PhoneProtocol.HELLO, key));
        assertNull(PhoneProtocol.decode(packet, PhoneProtocol.HELLO, PhoneProtocol.codeKey("12345679")));
        assertNull(PhoneProtocol.decode(packet, PhoneProtocol.FRAME, key));
        // Flipping one bit at byte 8 has to make decode fail, so a changed packet is not accepted.
        packet[8] ^= 1;
        assertNull(PhoneProtocol.decode(packet, PhoneProtocol.HELLO, key));
        assertThrows(IllegalArgumentException.class, () -> PhoneProtocol.encode(PhoneProtocol.HELLO, new byte[15], key));
        assertThrows(IllegalArgumentException.class, () -> PhoneProtocol.codeKey("1234567"));
        assertFalse(java.util.Arrays.equals("AisaCowboys1:12345678".getBytes(java.nio.charset.StandardCharsets.UTF_8), key));
        byte[] hi = PhoneProtocol.random(16), bye = PhoneProtocol.random(16);
        assertFalse(java.util.Arrays.equals(PhoneProtocol.sessionKey(key, hi, bye), PhoneProtocol.sessionKey(key, bye, hi)));
        byte[] nonce = PhoneProtocol.random(16), reject = new byte[17];
        System.arraycopy(nonce, 0, reject, 0, 16);
        reject[16] = PhoneProtocol.BUSY;
        byte[] busy = PhoneProtocol.encode(PhoneProtocol.REJECT, reject, key);
        // rejection gives 2 for BUSY under the right key and nonce, 0 if either differs, and 1 for
        // WRONG_CODE even when the reply was encoded with another code's key.
        assertEquals(2, PhoneProtocol.rejection(busy, nonce, key));
        assertEquals(0, PhoneProtocol.rejection(busy, nonce, PhoneProtocol.codeKey("87654321")));
        assertEquals(0, PhoneProtocol.rejection(busy, PhoneProtocol.random(16), key));
        reject[16] = PhoneProtocol.WRONG_CODE;
        assertEquals(1, PhoneProtocol.rejection(PhoneProtocol.encode(PhoneProtocol.REJECT, reject, PhoneProtocol.codeKey("87654321")), nonce, key));
        // newer(1, 0xFFFFFFFF) being true shows that counters wrap: 1 counts as later than the
        // largest 32-bit value, and an equal or lower value is never newer.
        assertTrue(PhoneProtocol.newer(1, 0xFFFF_FFFFL));
        assertFalse(PhoneProtocol.newer(5, 5));
        assertFalse(PhoneProtocol.newer(4, 5));
        assertTrue(PhoneProtocol.newCode().matches("[0-9]{8}"));
        // Bytes {1,0,0,0} read as 1, so buffer uses little-endian order.
        assertEquals(1, PhoneProtocol.buffer(new byte[]{1, 0, 0, 0}).getInt());
        // Arabic-Indic digits are turned into an ordinary address; a public address and an octet
        // of 256 are refused.
        assertEquals("192.168.1.5", PhoneProtocol.localAddress("١٩٢.١٦٨.١.٥").getHostAddress());
        assertThrows(IllegalArgumentException.class, () -> PhoneProtocol.localAddress("8.8.8.8"));
        assertThrows(IllegalArgumentException.class, () -> PhoneProtocol.localAddress("192.168.1.256"));
        assertTrue(PhoneProtocol.isLocal(InetAddress.getByName("127.0.0.1")));
        InetAddress a = InetAddress.getByName("172.16.5.1");
        // With a 20-bit prefix the third octet's top four bits must match: 5 and 15 both have 0000
        // there, while 16 is 0001 0000, so only the first pair matches. Prefix 0 returns false
        // even for equal addresses.
        assertTrue(PhoneProtocol.sameSubnet(a, InetAddress.getByName("172.16.15.9"), 20));
        assertFalse(PhoneProtocol.sameSubnet(a, InetAddress.getByName("172.16.16.9"), 20));
        assertFalse(PhoneProtocol.sameSubnet(a, a, 0));
    }

    /**
     * A quarter turn about y sends +x to -z. Two quarters make a half turn at distance π from
     * identity, q × inverse(q) is identity, and halfway blending gives π/4. The matrix form and
     * the forward axis (-z) must agree with the vector form.
     */
    @Test public void rotationComposesAndInverts() {
        float[] quarter = Rotation.axis(0, 1, 0, (float) Math.PI / 2);
        float[] turned = Rotation.vector(quarter, 1, 0, 0);
        assertArrayEquals(new float[]{0, 0, -1}, turned, 1e-5f);
        float[] half = Rotation.multiply(quarter, quarter);
        assertEquals(Math.PI, Rotation.distance(half, Rotation.identity()), 1e-3);
        assertArrayEquals(new float[]{-1, 0, 0}, Rotation.vector(half, 1, 0, 0), 1e-5f);
        assertEquals(0, Rotation.distance(Rotation.multiply(quarter, Rotation.inverse(quarter)), Rotation.identity()), 1e-3);
        assertEquals(Math.PI / 4, Rotation.distance(Rotation.blend(Rotation.identity(), quarter, .5f), Rotation.identity()), 1e-3);
        float[] matrix = new float[16];
        Rotation.matrix(matrix, quarter);
        assertArrayEquals(turned, RanchMath.point(matrix, new float[]{1, 0, 0}, 0), 1e-5f);
        assertArrayEquals(new float[]{0, 0, -1}, Rotation.forward(Rotation.identity()), 0);
        assertArrayEquals(new float[]{0, 1, 0}, Rotation.vector(Rotation.sensorToGame(Rotation.identity()), 0, 1, 0), 1e-5f);
    }
}
