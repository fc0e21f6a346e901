/*
 * Factory that builds a CustomNameService with no delegate, so only overrides resolve, under
 * provider "iii" and type "dns".
 */
package com.taltalix.bootstrap.tunnel;

import sun.net.spi.nameservice.NameService;
import sun.net.spi.nameservice.NameServiceDescriptor;

public class CustomNameServiceDescriptor implements NameServiceDescriptor {

    public NameService createNameService() throws Exception {
        return new CustomNameService(null);
    }

    public String getProviderName() {
        return "iii";
    }

    public String getType() {
        return "dns";
    }
}
