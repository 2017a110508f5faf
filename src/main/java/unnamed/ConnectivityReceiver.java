/*
 * Recomputes the address Transfer shows each time a broadcast arrives. It scans every network
 * interface that is up, keeps the first site-local IPv4 address in enumeration order, stores it on
 * Transfer and has Transfer rebuild its URL.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import net.obdalin.timelog.Transfer;

/**
 * Type 1 follows network changes for Transfer: localAddress becomes the device's site-local IPv4
 * address (the one a browser on the same network reaches), or "" when there is none.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    public final int type;
    public final Transfer transfer;

    public ConnectivityReceiver(final int type, final Transfer transfer) {
        this.type = type;
        this.transfer = transfer;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String address = "";
        // A failure while listing interfaces keeps whatever address was found up to that point,
        // possibly "".
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp())
                    continue;
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isEmpty() && inetAddress instanceof Inet4Address && inetAddress.isSiteLocalAddress())
                        address = inetAddress.getHostAddress();
                }
            }
        } catch (final Exception ignored) {}

        transfer.localAddress = address;
        Transfer.updateUrl(transfer);
    }
}
