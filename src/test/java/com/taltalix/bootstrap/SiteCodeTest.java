/*
 * Checks SiteCodeRewriter and Internals under the iii.internal_client and iii.internal_server
 * properties. Each test sets these, and clear removes them afterwards so no value reaches the next
 * test. The rewriter's callFindFqdn is replaced by one that appends .example.org, so a code maps
 * to a host name without any lookup.
 */
package com.taltalix.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

/** Site codes rewritten to host names on internal clients, and the internal checks. */
public class SiteCodeTest {
    @After
    public void clear() {
        System.clearProperty("iii.internal_client");
        System.clearProperty("iii.internal_server");
    }

    private static SiteCodeRewriter rewriter() {
        return new SiteCodeRewriter() {
            @Override
            protected String callFindFqdn(String arg) {
                return arg + ".example.org";
            }
        };
    }

    @Test
    public void siteCodesBecomeHostNamesOnInternalClients() {
        System.setProperty("iii.internal_client", "true");
        // On an internal client an ip= value such as AB1 is lowercased and turned into a host
        // name, and the rewritten ip= goes after the other arguments: ip=AB1, port=2000 gives
        // port=2000, ip=ab1.example.org.
        assertArrayEquals(new String[] {"port=2000", "ip=ab1.example.org"},
                rewriter().forceRewrite("ip=AB1", "port=2000"));
        String[] notCodes = {"ip=lib.example.org", "port=2000"};
        assertArrayEquals(notCodes, rewriter().forceRewrite(notCodes));
        // A six-letter value is left as it is, so not every plain word counts as a code.
        assertArrayEquals(new String[] {"ip=abcdef"}, rewriter().forceRewrite("ip=abcdef"));
        // rewrite takes the code from site=, drops that argument and replaces the existing ip=;
        // with no site= argument, as on the next line, ip=ab1 is left alone.
        assertArrayEquals(new String[] {"port=2000", "ip=xy2.example.org"},
                rewriter().rewrite("site=xy2", "ip=1.2.3.4", "port=2000"));
        assertArrayEquals(new String[] {"ip=ab1"}, rewriter().rewrite("ip=ab1"));
        System.setProperty("iii.internal_client", "false");
        // With internal_client false even forceRewrite changes nothing.
        assertArrayEquals(new String[] {"ip=ab1"}, rewriter().forceRewrite("ip=ab1"));
    }

    @Test
    public void internalChecksFollowForcedValuesElseTheHostName() throws Exception {
        System.setProperty("iii.internal_client", "true");
        assertTrue(Internals.isInternalClient());
        // With no forced server value, intranet and db.corp.example count as internal and
        // lib.example.org does not; setting iii.internal_server to true makes that host internal
        // too.
        assertTrue(Internals.isInternalServer(new URL("http://intranet:80/")));
        assertTrue(Internals.isInternalServer(new URL("http://db.corp.example:80/")));
        assertFalse(Internals.isInternalServer(new URL("http://lib.example.org:80/")));
        System.setProperty("iii.internal_server", "true");
        assertTrue(Internals.isInternalServer(new URL("http://lib.example.org:80/")));
        System.setProperty("iii.internal_client", "false");
        assertFalse(Internals.isInternalClient());
    }
}
