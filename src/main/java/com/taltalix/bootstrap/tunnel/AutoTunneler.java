package com.taltalix.bootstrap.tunnel;

import com.taltalix.bootstrap.Internals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import sun.net.spi.nameservice.NameService;

public class AutoTunneler {

    /**
     * Read once at class load. disable() can only switch it on, so it is never turned back off.
     */
    private static volatile boolean isDisabled = Boolean.getBoolean("iii.autotunnel.disabled");


    public static AutoTunneler newInstance() { return new AutoTunneler(); }

    /**
     * Disable processing for this VM instance. After calling this
     * method, subsequent invocations of tunnel() will be no-ops.
     */
    public static void disable() {
        isDisabled = true;
    }

    /**
     * Determine if the tunnel is needed for the specified URL string
     * and opens a tunnel if necessary.
     *
     * If any method prerequisites fail (eg. not a Sun JRE vm) this
     * method returns without doing anything.
     *
     * Any fatal error:
     * tunnel() returns normally without rethrowing the exception.
     * The cause of the exception is printed only if debugging was enabled.
     *
     * @param urlString The string to tunnel if necessary.
     */
    public void tunnel(String urlString) {
        URL url = parseUrl(urlString);
        tunnel(url);
    }

    /**
     * Determine if the tunnel is needed for the specified URL
     * and opens a tunnel if necessary.
     *
     * If any method prerequisites fail (eg. not a Sun JRE vm) this
     * method returns without doing anything.
     *
     * Any fatal error:
     * tunnel() returns normally without rethrowing the exception.
     * The cause of the exception is printed only if debugging was enabled.
     *
     * @param url The URL to tunnel if necessary.
     */
    public void tunnel(URL url) {

        // Checked first, so a disabled VM does no lookup, no connection and no debug switch-on.
        if (isDisabled) { return; }

        // null url, ignored
        if (url == null) { return; }

        // check that this is running internally
        if (!Internals.isInternalClient()) { return; }


        // turn on debugging at this point if autotunnel was run at
        // least once. this allows us to debug autotunneling. after
        // this point we can use Debug.print() method to do I/O.
        Debug.turnOn();

        // check that this is Sun VM
        if (!isSunVM()) { return; }

        // should we tunnel at all?
        if (Internals.isInternalServer(url)) { return; }

        // check that url is firewalled
        if (!isFirewalled(url)) { return; }

        // open tunnel
        createTunnel(url);
    }

    /*
     * check that we are running on Sun VM. if so NameService class
     * should be available.
     */
    private boolean isSunVM() {
        try {
            // Touching the class literal makes NameService load. On a VM without it this throws a
            // linkage error, which is caught below and means no tunnelling.
            NameService.class.getName();
            return true;

        } catch (Throwable t) {
            Debug.printException("not sun vm", t);
            return false;
        }
    }

    /**
     * Any exception while connecting within the timeout counts as firewalled, including an unknown
     * host. A successful connect means no tunnel is opened.
     */
    private boolean isFirewalled(URL url) {
        try {
            Debug.print("testing connectivity to " + url);
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(getTimeout());
            urlConn.connect();
            // Only HTTP connections are released here. Other connection types are left as they
            // are.
            if (urlConn instanceof HttpURLConnection) { ((HttpURLConnection) urlConn).disconnect(); }
            return false;

        } catch (Exception e) {
            Debug.printException("cannot connect to '" + url + "'. firewalled?", e);
            return true;
        }
    }

    private int getTimeout() {
        // The property is in seconds with a default of 5. For example, 5 becomes 5000 ms for
        // setConnectTimeout.
        int timeout = Integer.getInteger("iii.autotunnel.timeout", 5);
        return (int) TimeUnit.SECONDS.toMillis(timeout);
    }

    private void createTunnel(URL url) {
        try {
            Debug.print("opening tunnel to %s%n", url.getHost());

            TunnelClient.TunnelInfo info = TunnelClient.newInstance().openTunnel(url);

            Debug.print("opened tunnel:%n  site_code=%s%n  site_fqdn=%s%n  tunnel_ip=%s%n  tunnel_type=%s%n  expiration_date=%s%n",
                        info.getSiteCode(), info.getFqdn(), info.getTunnelIp(), info.getTunnelType(), info.getExpirationDate());

            // Reached only when the server returned a non-empty site FQDN and tunnel IP, because
            // TunnelClient asserts both.
            installNameService(info);

        } catch (Throwable t) {
            // Throwable is caught so tunnel() never fails its caller. A VirtualMachineError still
            // escapes through Debug.printException.
            Debug.printException("unable to create tunnel. ignoring exception", t);
        }
    }

    private void installNameService(TunnelClient.TunnelInfo tunnelInfo) throws Exception {
        Debug.print("installing custom name service");

        String siteFqdn = tunnelInfo.getFqdn();
        String tunnelIp = tunnelInfo.getTunnelIp();

        // install() returns false if a service is already present. The mapping below is then added
        // to that existing service.
        NameServiceInstaller.install();
        NameServiceInstaller.mapHost(siteFqdn).toIP(tunnelIp);
        Debug.print("mapped host '%s' to '%s'%n", siteFqdn, tunnelIp);
    }

    private static URL parseUrl(String s) {
        // if the urlString is invalid (malformed) just return normally immediately.
        // there is nothing for us to do.
        try {
            // The URI round trip normalizes the path, e.g. "/a/./b/../c" becomes "/a/c". A
            // malformed or non-URI string yields null, which tunnel(URL) ignores.
            return new URL(s).toURI().normalize().toURL();
        }
        catch (Exception e) {
            return null;
        }
    }
}
