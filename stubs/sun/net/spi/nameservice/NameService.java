// Stand-in for the JDK 8 runtime interface sun.net.spi.nameservice.NameService, absent from JDK 17:
// only the members this project calls or implements.
package sun.net.spi.nameservice;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface NameService {
    InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException;

    String getHostByAddr(byte[] addr) throws UnknownHostException;
}
