/*
 * Resolves a socket address to the IPv4 form under which a node is known in the overlay.
 */
package gsd.impl;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Base of the channel and of the program.
 */
public class Config {

    /**
     * The address a node is known by in the overlay: the same port, with the host resolved to
     * its IPv4 address.
     */
    public static InetSocketAddress toModelnetAddr(InetSocketAddress addr) {
        try {
            // getHostString gives the name or literal as given, without a reverse lookup, and the
            // first IPv4 result wins.
            for(InetAddress a : InetAddress.getAllByName(addr.getHostString())){
                if(a instanceof Inet4Address){
                    return new InetSocketAddress(a, addr.getPort());
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // If the name cannot be resolved or has no IPv4 address, the address comes back unchanged.
        return addr;
    }
}
