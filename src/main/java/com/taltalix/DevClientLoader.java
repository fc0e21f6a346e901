package com.taltalix;

import com.taltalix.bootstrap.SiteCodeRewriter;
import com.taltalix.bootstrap.tunnel.AutoTunneler;
import com.taltalix.bootstrap.tunnel.Debug;
import com.taltalix.inhouse.launch.LaunchRunner;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.net.SocketFactory;

/**
 * Launcher for Development when run from a client (i.e. running java {@code DevClientLoader args})
 */
public class DevClientLoader {

    /**
     * Main.
     *
     * @param args command line arguments.
     */
    public static void main(final String[] args) {
        new DevClientLoader().run(args);
    }

    private DevClientLoader() {
    }

    private void run(String[] args) {
        Debug.turnOn();
        args = SiteCodeRewriter.newInstance().forceRewrite(args);
        // The factory must be created before setInstance runs: its defaultFactory field reads
        // NetFactory.getInstance() during construction, so it captures the previous factory and
        // delegates to it rather than to itself.
        NetFactory.setInstance(new TunnelingNetFactory());
        // LaunchRunner and iiiloader.main get the rewritten arguments, and they run only after the
        // tunnelling factory is installed.
        LaunchRunner.runIfRequested(args);
        iiiloader.main(args);
    }

    /**
     * Tunnels connections using {@link AutoTunneler}.
     */
    private static class TunnelingNetFactory extends NetFactory {
        /**
         * Synchronized list so concurrent add and contains calls don't corrupt it; each contains
         * call scans the list.
         */
        private final Collection<URI> checkedList = Collections.synchronizedList(new ArrayList<URI>());
        private final AutoTunneler tunneler = AutoTunneler.newInstance();
        private final NetFactory defaultFactory = NetFactory.getInstance();

        @Override
        public URLConnection openConnection(final URL url) throws IOException {
            checkConnection(url);
            return defaultFactory.openConnection(url);
        }

        @Override
        public Socket newSocket(final String host, final int port) throws UnknownHostException, IOException {
            checkConnection(host, port);
            return defaultFactory.newSocket(host, port);
        }

        @Override
        public Socket createSocket(final SocketFactory socketFactory, final String host, final int port) throws
                UnknownHostException, IOException {
            checkConnection(host, port);
            return defaultFactory.createSocket(socketFactory, host, port);
        }

        @Override
        public URLClassLoader newUrlClassLoader(final URL[] urls, final ClassLoader parent) {
            checkConnection(urls);
            return defaultFactory.newUrlClassLoader(urls, parent);
        }

        private void checkConnection(final URL... urls) {
            for (final URL url : urls) {
                final String proto = url.getProtocol();
                if (proto.equals("http") || proto.equals("https")) {
                    checkConnection(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
                }
            }
        }

        /**
         * The scheme is always rewritten to http, so targets given as https on port 443 and as
         * http on port 443 share one entry. A null URI returns here without tunnelling.
         */
        private void checkConnection(final String host, final int port) {
            final URL url = newUrl(host, port);
            final URI uri = toUri(url);
            if (url == null || uri == null) {
                return;
            } else if (checkedList.contains(uri)) {
                return;
            } else {
                checkedList.add(uri);
            }
            tunneler.tunnel(url);
        }

        private URL newUrl(final String host, final int port) {
            try {
                return new URL("http://" + host + ":" + port);
            } catch (final MalformedURLException ignore) {
                return null;
            }
        }

        private URI toUri(final URL url) {
            try {
                return url.toURI();
            } catch (final URISyntaxException ignore) {
                return null;
            }
        }

    }
}
