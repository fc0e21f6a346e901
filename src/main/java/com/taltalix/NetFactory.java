/*
 * Holds one process-wide NetFactory that code calls to open URL connections, create sockets and
 * build URL class loaders. Another subclass can be installed with setInstance to change how these
 * are made. Until then, DefaultNetFactory serves every call with the plain JDK equivalents.
 */
package com.taltalix;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * Factory that creates objects that can handle network communication.
 */
public abstract class NetFactory {
    private static NetFactory INSTANCE = new DefaultNetFactory();

    public abstract URLConnection openConnection(final URL url) throws IOException;

    public abstract Socket newSocket(final String host, final int port) throws UnknownHostException, IOException;

    public abstract Socket createSocket(final SocketFactory socketFactory, final String host, final int port) throws UnknownHostException, IOException;

    public abstract URLClassLoader newUrlClassLoader(final URL[] urls, final ClassLoader parent);

    public static NetFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Affects every later getInstance call. A replacement that reads getInstance in its own
     * constructor, before this call runs, keeps the previous factory to delegate to.
     */
    public static void setInstance(final NetFactory factory) {
        INSTANCE = factory;
    }

    private static class DefaultNetFactory extends NetFactory {
        public URLConnection openConnection(final URL url) throws IOException {
            return url.openConnection();
        }

        public Socket newSocket(final String host, final int port) throws UnknownHostException, IOException {
            return new Socket(host, port);
        }

        @Override
        public Socket createSocket(final SocketFactory socketFactory, final String host, final int port) throws UnknownHostException, IOException {
            // Uses the caller's SocketFactory, so SSL or custom sockets are built by that factory
            // rather than by new Socket.
            return socketFactory.createSocket(host, port);
        }

        public URLClassLoader newUrlClassLoader(final URL[] urls, final ClassLoader parent) {
            return new URLClassLoader(urls, parent);
        }
    }
}
