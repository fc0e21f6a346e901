/*
 * Resolves host names from a map of host-to-address-byte overrides and falls back to a delegate
 * NameService, or throws UnknownHostException when there is no delegate. Forward lookups build one
 * InetAddress through the private Inet4Address and Inet6Address constructors, which are opened by
 * reflection. Reverse lookups scan the map for an equal byte array. Overrides come from the
 * constructor's map or from addOverride, and the concurrent map lets lookups run while overrides
 * are added.
 */
package com.taltalix.bootstrap.tunnel;

import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sun.net.spi.nameservice.NameService;
import sun.net.util.IPAddressUtil;

/*
 * Custom nameservice.
 *
 * Invoke the delegate for host lookup elements not in the name map.
 */
class CustomNameService implements NameService {
    /**
     * Keys are matched exactly as passed to lookup, with no case folding. addOverride stores 4
     * bytes for IPv4 text and 16 for IPv6.
     */
    private final Map<String, byte[]> nameMap = new ConcurrentHashMap<String, byte[]>();
    private final NameService delegate;
    /**
     * Both are resolved at construction, so a missing or inaccessible constructor makes
     * construction fail with RuntimeException.
     */
    private final Constructor<Inet4Address> v4Factory = findFactory(Inet4Address.class);
    private final Constructor<Inet6Address> v6Factory = findFactory(Inet6Address.class);

    public CustomNameService(NameService d) {
        this.delegate = d;
    }
    
    public CustomNameService(NameService d, Map<String, byte[]> overrides) {
        this.delegate = d;
        this.nameMap.putAll(overrides);
    }

    void addOverride(String hostName, String ip) {
        byte[] addr = ipStringToByteArray(ip);
        if (addr == null) { throw new IllegalArgumentException("invalid ip:" + ip); }

        this.nameMap.put(hostName, addr);
    }

    // override NameService method
    @Override
    public InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException {
        // An override always wins over the delegate, and the result holds exactly one address.
        byte[] overrideIp = nameMap.get(host);

        // do we have an override?
        if (overrideIp != null) {
            // create new InetAddress object and return
            return newAddress(host, overrideIp);
        }

        // delegate the heavy lifting
        if (delegate == null) {
            // A null delegate means only overridden hosts resolve.
            throw new UnknownHostException(host);
        } else {
            return delegate.lookupAllHostAddr(host);
        }
    }

    private static <T extends InetAddress> Constructor<T> findFactory(Class<T> clazz) {
        try {
            Constructor<T> ct = null;
            if (clazz == Inet4Address.class) {
                // Inet4Address takes (host, bytes), while Inet6Address also takes an int scope id.
                ct = clazz.getDeclaredConstructor(String.class, byte[].class);
            } else {
                ct = clazz.getDeclaredConstructor(String.class, byte[].class, int.class);
            }
            ct.setAccessible(true);
            return ct;
        } catch (Exception e) {
            throw new RuntimeException("unable to get Inet4Address constructor", e);
        }
    }

    private InetAddress[] newAddress(String host, byte[] overrideIp) {
        try {
            InetAddress addr = null;
            // A length of at most 4 selects IPv4. A 16-byte value goes to IPv6 with scope id -1.
            if (overrideIp.length <= 4) {
                addr = v4Factory.newInstance(host, overrideIp);
            } else {
                addr = v6Factory.newInstance(host, overrideIp, -1);
            }
            return new InetAddress[] { addr };
            
        } catch (Exception e) {
            throw new RuntimeException("unable to create new Inet4Address", e);
        }
    }

    // override NameService method
    @Override
    public String getHostByAddr(byte[] addr) throws UnknownHostException {

        // This is a linear scan. If two hosts share an address, the first one in the map's
        // unordered iteration is returned.
        for (Map.Entry<String, byte[]> entry : nameMap.entrySet()) {
            byte[] overrideAddr = entry.getValue();

            if (Arrays.equals(overrideAddr, addr)) { return entry.getKey(); }
        }

        // delegate the heavy lifting
        if (delegate == null) {
            throw new UnknownHostException();
        } else {
            return delegate.getHostByAddr(addr);
        }
    }

    private static final byte[] ipStringToByteArray(String ip) {
        // IPv4 parsing is tried first. A null result from both parsers makes addOverride throw.
        byte[] data = IPAddressUtil.textToNumericFormatV4(ip);
        return data != null ? data : IPAddressUtil.textToNumericFormatV6(ip);
    }
}
