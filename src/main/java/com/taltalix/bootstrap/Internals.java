/*
 * Decides whether this client machine, or the host of a server URL, counts as internal. It uses
 * the host name's suffix unless a system property forces the answer.
 */
package com.taltalix.bootstrap;

import com.taltalix.bootstrap.tunnel.Debug;

import java.net.InetAddress;
import java.net.URL;

public class Internals {
	private Internals() {
	}

	public static boolean isInternalClient() {
		Boolean forcedValue = getForcedValue("iii.internal_client");

		if (forcedValue != null) {
			return forcedValue;
		}
		try {
			String hostname = InetAddress.getLocalHost().getCanonicalHostName();
			// Uses the canonical name of the local host; if the lookup fails, the client counts as
			// not internal.
			return hostname.endsWith(".corp.example");
		} catch (Throwable t) {
			Debug.printException("cannot lookup host", t);
			return false;
		}
	}
	
	public static boolean isInternalServer(URL url) {
		Boolean forcedValue = getForcedValue("iii.internal_server");

		if (forcedValue != null) {
			return forcedValue;
		}
		String host = url.getHost();
		// Host names with no dot also count, for example "buildhost"; so does an empty host, while
		// a null host gives false.
		return host != null && (host.endsWith(".corp.example") || !host.contains("."));
	}

	private static Boolean getForcedValue(String name) {
		String prop = System.getProperty(name);
		// An unset property gives null, which means detect. Any value other than "true" (ignoring
		// case) forces false.
		return prop == null ? null : Boolean.valueOf(prop);
	}

}
