/*
 * Holds the single game session, either a host or a client, in static fields and forwards each
 * call to whichever one is set. Callers query role, player id, snapshot and status through it, and
 * push tracking, ready and command updates. stop ends both sides and the background service. It
 * also builds the socket factory that clients use to reach a host over Wi-Fi, and lists local
 * addresses that a host can show.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

final class RanchSession {
    static volatile RanchHost host;
    static volatile RanchClient client;

    static boolean fresh() {
        return host != null && host.open || client != null && client.fresh();
    }

    static boolean master() {
        return host != null;
    }

    static int me() {
        // The host always takes player id 0, a client reports the id it holds, and -1 means there
        // is no session.
        return host != null ? 0 : client != null ? client.id : -1;
    }

    static RanchSnapshot state() {
        return host != null ? host.current : client != null ? client.current : null;
    }

    static String status() {
        // Returns the empty string when neither side exists, so callers never get null.
        return host != null ? host.failure : client != null ? client.status : "";
    }

    static void tracking(boolean ok) {
        if (host != null) host.tracking(ok);
        if (client != null) client.tracking = ok;
    }

    static void ready(boolean ok, float angle) {
        if (host != null) host.setReady(0, ok, angle);
        if (client != null) client.ready(ok, angle);
    }

    static void send(RanchCommand command) {
        if (host != null) host.command(command);
        if (client != null) client.command(command);
    }

    static void stop(Context context) {
        // Both sides are closed before the fields are cleared and the service is stopped, so no
        // session survives this call.
        if (host != null) host.close();
        if (client != null) client.close();
        host = null;
        client = null;
        context.stopService(new Intent(context, RanchService.class));
    }

    static boolean lockedMaster() {
        RanchSnapshot s = state();
        // Relies on the numeric order of the phase constants: true only for the host during SETUP,
        // COUNTDOWN or PLAY.
        return master() && s != null && s.phase >= RanchSnapshot.SETUP && s.phase <= RanchSnapshot.PLAY;
    }

    // Binds the socket to the Wi-Fi network whose subnet contains the target address.
    static RanchClient.Route route(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Scans the networks on each connection and skips Wi-Fi links that also carry a VPN. If no
        // link address shares the target's subnet, or the manager is missing, it returns an
        // unbound socket and the system picks the route.
        return ip -> {
            if (manager != null) for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                LinkProperties properties = manager.getLinkProperties(network);
                if (capabilities == null || properties == null) continue;
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                for (LinkAddress address : properties.getLinkAddresses()) {
                    if (!PhoneProtocol.sameSubnet(ip, address.getAddress(), address.getPrefixLength())) continue;
                    Socket socket = new Socket();
                    network.bindSocket(socket);
                    return socket;
                }
            }
            return new Socket();
        };
    }

    static String addresses() {
        StringBuilder text = new StringBuilder();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface network = interfaces.nextElement();
                // Only up, non-loopback interfaces count, and names with the listed prefixes are
                // skipped; only site-local IPv4 addresses are kept, one per line.
                if (!network.isUp() || network.isLoopback()) continue;
                String name = network.getName();
                if (name.startsWith("rmnet") || name.startsWith("ccmni")
                        || name.startsWith("tun") || name.startsWith("ppp")) continue;
                Enumeration<InetAddress> addresses = network.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) continue;
                    if (text.length() > 0) text.append("\n");
                    text.append(address.getHostAddress());
                }
            }
        } catch (Exception ignored) {}
        // With no address found, a fixed message is returned in place of the list.
        return text.length() == 0
                ? "\u0648\u0627\u06cc\u200c\u0641\u0627\u06cc \u06cc\u0627 \u0647\u0627\u062a\u200c\u0627\u0633\u067e\u0627\u062a \u0631\u0627 \u0631\u0648\u0634\u0646 \u06a9\u0646"
                : text.toString();
    }
}
