/*
 * Keeps one player's connection to a room host. A background thread connects, directly or through
 * a Route, and runs a handshake that proves both sides hold the room key. It then stores each
 * received snapshot in current while a second thread sends queued messages and regular status
 * updates. When a session fails, the loop resets state, closes the socket and retries after 1.2 s.
 * It stops when close() clears open or the host refuses the player, which sets permanent. Other
 * threads poll the public volatile fields.
 */
package ir.valvaro.ar;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class RanchClient implements Closeable {
	/**
	 * Returns an unconnected socket for the address, and the loop connects it itself; a null route
	 * means a plain Socket is used.
	 */
	public interface Route { Socket socket(InetAddress address) throws IOException; }
	private final InetAddress address; private final int port; private final byte[] key;
	private final String name; private final Route route;
	private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>(64);
	/**
	 * The token is sent in every handshake and replaced by the one the host returns, so a
	 * reconnect presents the latest issued token.
	 */
	private byte[] token = new byte[32]; private volatile Socket socket; private volatile RanchWire.Channel channel;
	/**
	 * These fields are written by the network threads and polled by other threads; id stays -1
	 * until a handshake assigns one.
	 */
	public volatile boolean open = true, connected, tracking; public volatile int id = -1; public volatile String status = "\u062f\u0631 \u062d\u0627\u0644 \u0627\u062a\u0635\u0627\u0644\u2026";
	public volatile RanchSnapshot current; public volatile long updated;
	private volatile boolean permanent;
	public RanchClient(InetAddress address, int port, String room, String name, Route route) {
		this.address = address; this.port = port; key = RanchWire.key(room); this.name = RanchHost.clean(name); this.route = route;
		RanchHost.thread("ranch-connect", this::loop);
	}
	/**
	 * Requires a snapshot within the last 2.5 s. For example, if the last update was 3 s ago, this
	 * is false even while still connected.
	 */
	public boolean fresh() { return connected && System.nanoTime() - updated < 2_500_000_000L; }
	private void loop() {
		while (open && !permanent) {
			try {
				Socket next = route == null ? new Socket() : route.socket(address); socket = next;
				// The 10 s read timeout makes a silent host fail the receive below, which leads to
				// a reconnect.
				next.connect(new InetSocketAddress(address, port), 5000); next.setSoTimeout(10000); next.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(next.getInputStream()); DataOutputStream out = new DataOutputStream(next.getOutputStream());
				// The host speaks first with magic, version and then its 32-byte nonce.
				if (in.readInt() != RanchWire.MAGIC || in.readInt() != RanchWire.VERSION) throw new IOException("\u0646\u0633\u062e\u0647\u0654 \u0628\u0627\u0632\u06cc \u0645\u0633\u062a\u0631 \u0645\u062a\u0641\u0627\u0648\u062a \u0627\u0633\u062a");
				byte[] serverNonce = new byte[32], clientNonce = RanchWire.random(32);
				in.readFully(serverNonce);
				out.writeInt(RanchWire.MAGIC); out.writeInt(RanchWire.VERSION); out.write(clientNonce); out.write(token); out.writeUTF(name);
				// The MAC covers both nonces, the token and the UTF-8 name, which binds the reply
				// to this server nonce.
				out.write(RanchWire.mac(key, RanchWire.join(serverNonce, clientNonce, token, name.getBytes(StandardCharsets.UTF_8)))); out.flush();
				// A negative id is a refusal: status takes the host's text and permanent ends all
				// retries, and the finally block still closes the socket.
				int assigned = in.readInt(); if (assigned < 0) { status = in.readUTF(); permanent = true; return; }
				// Only ids 0 to 9 are accepted.
				if (assigned > 9) throw new IOException("\u0634\u0646\u0627\u0633\u0647\u0654 \u0646\u0627\u0645\u0639\u062a\u0628\u0631");
				byte[] newToken = new byte[32], confirmation = new byte[32]; in.readFully(newToken); in.readFully(confirmation);
				// The session key comes from both nonces under the room key. The confirmation must
				// equal the MAC of "welcome" under it, and it is compared in constant time.
				byte[] sessionKey = RanchWire.mac(key, RanchWire.join(serverNonce, clientNonce));
				if (!MessageDigest.isEqual(confirmation, RanchWire.mac(sessionKey, "welcome".getBytes(StandardCharsets.UTF_8)))) throw new IOException("\u062a\u0623\u06cc\u06cc\u062f \u0645\u06cc\u0632\u0628\u0627\u0646 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a");
				// Token and id are committed only after the confirmation check has passed.
				token = newToken; id = assigned; final RanchWire.Channel owner = new RanchWire.Channel(next.getInputStream(), next.getOutputStream(), sessionKey); channel = owner;
				// Clearing the queue stops anything left from an earlier session from being sent
				// on this one.
				outgoing.clear(); connected = true; status = "\u0645\u062a\u0635\u0644 \u0628\u0647 \u0645\u0633\u062a\u0631";
				// The writer is bound to this socket and channel and stops once the socket field
				// points elsewhere.
				RanchHost.thread("ranch-client-write", () -> write(next, owner));
				while (open && socket == next) {
					current = RanchWire.snapshot(owner.receive()); updated = System.nanoTime();
				}
			} catch (Exception e) { if (open && !permanent) status = "\u0627\u0631\u062a\u0628\u0627\u0637 \u0642\u0637\u0639 \u0627\u0633\u062a\u061b \u062a\u0644\u0627\u0634 \u0628\u0631\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647\u2026 " + (e.getMessage() == null ? "" : e.getMessage());
			} finally { connected = false; channel = null; Socket old = socket; socket = null; if (old != null) try { old.close(); } catch (IOException ignored) {} }
			// Waits 1.2 s between attempts, but not after close or a refusal.
			if (open && !permanent) try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
		}
	}
	/**
	 * Polls for 100 ms at a time so the stop conditions are rechecked, and sends status once more
	 * than 300 ms have passed. A send failure closes the socket, which makes the reader fail and
	 * reconnect.
	 */
	private void write(Socket owner, RanchWire.Channel active) {
		// Holds the nanoTime of the last status send.
		long nextStatus = 0;
		try {
			while (open && socket == owner && connected) {
				byte[] payload = outgoing.poll(100, TimeUnit.MILLISECONDS);
				if (payload != null) active.send(payload);
				long now = System.nanoTime(); if (now - nextStatus > 300_000_000L) { active.send(RanchWire.status(tracking)); nextStatus = now; }
			}
		} catch (Exception e) { try { owner.close(); } catch (IOException ignored) {} }
	}
	/**
	 * Commands are dropped unless the link is fresh and tracking is on; offer also drops them once
	 * 64 are queued.
	 */
	public void command(RanchCommand command) { if (fresh() && tracking) try { outgoing.offer(RanchWire.command(command)); } catch (IOException ignored) {} }
	/**
	 * Status is queued before ready, so the host sees the current tracking flag first.
	 */
	public void ready(boolean ready, float defense) { if (connected) { outgoing.offer(RanchWire.status(tracking)); outgoing.offer(RanchWire.ready(ready, defense)); } }
	/** Closes the connection without sending a leave message. */
	public void dropForTest() { connected = false; Socket old = socket; if (old != null) try { old.close(); } catch (IOException ignored) {} }
	/**
	 * Clearing the flags ends both loops. If a channel exists, a single-byte message is sent and
	 * the socket closed on a separate thread, so close does not block on the network.
	 */
	@Override public void close() { open = false; connected = false;
		RanchWire.Channel sendingChannel = channel; Socket closing = socket;
		if (sendingChannel != null) RanchHost.thread("ranch-leave", () -> { try { sendingChannel.send(new byte[]{ 3 }); } catch (IOException ignored) {
				} finally { if (closing != null) try { closing.close(); } catch (IOException ignored) {} } });
		else if (closing != null) try { closing.close(); } catch (IOException ignored) {}
		outgoing.clear();
	}
}
