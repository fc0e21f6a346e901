// Stand-in for the JDK 8 runtime interface sun.net.spi.nameservice.NameServiceDescriptor, absent from
// JDK 17: only the members this project implements.
package sun.net.spi.nameservice;

public interface NameServiceDescriptor {
    NameService createNameService() throws Exception;

    String getProviderName();

    String getType();
}
