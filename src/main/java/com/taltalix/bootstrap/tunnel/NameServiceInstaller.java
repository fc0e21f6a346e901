package com.taltalix.bootstrap.tunnel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sun.net.spi.nameservice.NameService;

/**
 * A Runtime strategy to install a custom DNS name resolver.
 * 
 * This code sets the <code>InetAddress.nameService</code> field when it
 * exists, otherwise the <code>InetAddress.nameServices</code> list.
 * 
 */
public class NameServiceInstaller {
    private static final String NAME_SERVICES   =  "nameServices";
    private static final String NAME_SERVICE    =  "nameService";

    private final static String NAME_SERVICE_PROP = "iii.custom_name_service";

    /**
     * Captured at class load, before any install, so uninstall() restores the pre-install value.
     * If neither field can be read, class initialization fails.
     */
    private static final Object originalService = saveOriginalService();
    private static CustomNameService installedService = null;

    /**
     * Install custom name service.
     *
     * @return {@code true} if the name service was installed. Returns {@code false} if service is already installed.
     * @throws Exception
     */
    public static boolean install() throws Exception {
        // Built outside the lock and discarded if a service is already installed. The delegate is
        // null when the VM uses the nameServices list.
        NameService delegate = NameServiceInstaller.getNameService();
        CustomNameService nameService = new CustomNameService(delegate);

        Object addressCache = getAddressCache();
        // Every copy of this class sees the same InetAddress cache object. Locking it therefore
        // serializes install, override and uninstall across class loaders.
        synchronized(addressCache) {

            // first check that another instance didn't beat us here.
            if (alreadyInstalled()) { return false; }

            clearCache();
            installNameService(nameService);
            installedService = nameService;
            // The property is visible to copies of this class in other class loaders, whose
            // installedService stays null. For that reason alreadyInstalled() checks both.
            System.setProperty(NAME_SERVICE_PROP, Boolean.TRUE.toString());
        }
        return true;
    }

    /**
     * Map the host to specified IP address.
     * @param host The host name to override.
     * @return A mapping to complete with the target IP address.
     */
    public static OverrideMapping mapHost(String host) {
        return new OverrideMapping(host);
    }

    /**
     * Restore the original name resolver.
     * 
     * @throws Exception
     */
    public static void uninstall() throws Exception {
        // The original value is written back wholesale, so all overrides and anything prepended
        // after the install are dropped.
        String fieldName = isSingletonNameService() ? NAME_SERVICE : NAME_SERVICES;
        Field field = getInetField(fieldName);

        Object addressCache = getAddressCache();
        synchronized(addressCache) {

            // clear the cache so no overridden lookups remain
            clearCache();
            setField(field, originalService);
            installedService = null;
            System.clearProperty(NAME_SERVICE_PROP);
        }
    }

    /**
     * Replace name resolution for specified host with the given ip address.
     * 
     * @param hostName
     * @param ip
     * @throws Exception
     */
    private static void addOverride(String hostName, String ip) throws Exception {
        if (hostName == null || ip == null) { throw new NullPointerException();}

        Object addressCache = getAddressCache();
        synchronized(addressCache) {
            // Overrides need an installed service. Calling mapHost(...).toIP before install()
            // throws IllegalStateException.
            if (!alreadyInstalled()) {
                throw new IllegalStateException();
            }

            override(hostName, ip);

            // must clear the cache after modifying custom name service.
            // otherwise, lookup() from cache will return previous values.
            clearCache();
        }
    }

    /**
     * Invoke CustomNameService.addOverride().
     * 
     * Because the service class is compared and invoked by name, this function
     * works across class loaders unlike strategies based on e.g. instanceof.
     * 
     * @param hostName
     * @param ip
     * @throws Exception
     */
    private static void override(String hostName, String ip) throws Exception {
        // installedService is set only in the class loader that ran install(). Other loaders
        // locate the service through InetAddress and match it by class name.
        if (installedService != null) {
            installedService.addOverride(hostName, ip);

        } else {
            NameService service = findCustomNameService();
            if (!service.getClass().getName().equals(CustomNameService.class.getName())) {
                throw new IllegalStateException();
            }

            // invoke method by reflection
            try {
                Method method = service.getClass().getDeclaredMethod("addOverride", String.class, String.class);
                method.setAccessible(true);
                method.invoke(service, hostName, ip);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean alreadyInstalled() {
        return installedService != null 
                || Boolean.getBoolean(NAME_SERVICE_PROP);
    }

    private static Object getAddressCache() throws Exception {
        Field addrField = getInetField("addressCache");
        return getFieldValue(addrField, null);
    }

    private static void clearCache() throws Exception {

        // we must set init to false in order to force init.
        Field initField = getInetField("addressCacheInit");
        setField(initField, false);

        // now clear the cache.
        // order does not matter so long as cacheInit is false.
        clearCache("addressCache");
        clearCache("negativeCache");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void clearCache(String name) throws Exception {
        Field cacheField  = getInetField(name);                // get the named cache
        Object cacheObj   = getFieldValue(cacheField, null);

        // Both cache objects keep their entries in a map field named "cache". Clearing it drops
        // both positive and negative lookups.
        Field mapField    = getField(cacheObj.getClass(), "cache");
        Map<?, ?> mapObj  = (Map) getFieldValue(mapField, cacheObj);
        mapObj.clear();
    }

    private static NameService findCustomNameService() throws Exception {
        NameService delegate = getNameService();
        if (delegate != null) { return delegate; }

        //
        // return the first name service in the list
        //
        // TODO: need to verify the class in case we have 'magic' name services
        // before the CustomNameService.
        //
        List<NameService> nameServices = getNameServices();
        // Relies on the list being non-empty, with the service prepended by installNameService at
        // its head.
        return nameServices.iterator().next();
    }

    @SuppressWarnings("unchecked")
    private static List<NameService> getNameServices() throws Exception {
        Field field = getInetField(NAME_SERVICES);
        if (field == null) return null;
        return (List<NameService>) getFieldValue(field, null);
    }

    /*
     * Set the service as the nameservice.
     */
    private static void installNameService(NameService nameService) throws Exception {
        String fieldName = isSingletonNameService() ? NAME_SERVICE : NAME_SERVICES;
        Field field = getInetField(fieldName);

        // In singleton mode the old service survives only as the delegate captured in install().
        // In list mode it stays later in the list.
        if (isSingletonNameService()) {
            // single name service. just over write the value.
            setField(field, nameService);

        } else {
            // name service list. prepend our service to nameServices list.
            List<NameService> existing = getNameServices();
            // A new list is built and assigned instead of adding to the existing one. This keeps
            // originalService, which references that list, unchanged for uninstall().
            List<NameService> newServices = new ArrayList<>();
            newServices.add(nameService);
            newServices.addAll(existing);
            setField(field, newServices);
        }
    }

    private static void setField(Field f, Object o) {
        try {
            // The target is null because every field set here is static.
            f.set(null, o);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static NameService getNameService() throws Exception {
        Field f = getInetField(NAME_SERVICE);
        return f == null ? null : (NameService)getFieldValue(f, null);
    }

    private static Object saveOriginalService() {
        try {
            return isSingletonNameService()? getNameService() : getNameServices();
        }
        catch (Exception e) {
            throw new RuntimeException("cannot find name service(s)", e);
        }
    }

    /*
     * Using reflection, determine if InetAddress.nameService exists. This is
     * necessary because not all jre's have a nameService field.
     */
    private static boolean isSingletonNameService() {
        // Presence of the field decides between the single-resolver and resolver-list layouts for
        // the whole class.
        return getInetField(NAME_SERVICE) != null;
    }

    private static Field getInetField(String s) {
        return getField(InetAddress.class, s);
    }

    @SuppressWarnings("unchecked")
    private static <T> T getFieldValue(Field f, Object arg) throws Exception {
        return (T)f.get(arg);
    }

    /*
     * Use reflection to get the field at runtime. Returns null if the field
     * is missing or not accessible.
     */
    private static Field getField(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;

        } catch (SecurityException e) {
            // A missing or inaccessible field yields null, and each caller decides what that
            // means.
            return null;

        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    public static class OverrideMapping {
        private final String host;

        private OverrideMapping(String host) {
            this.host = host;
        }

        public void toIP(String ip) throws Exception {
            // A null host or ip throws NullPointerException, and an invalid ip throws
            // IllegalArgumentException.
            addOverride(this.host, ip);
        }
    }
}
