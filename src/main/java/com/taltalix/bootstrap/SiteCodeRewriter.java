/*
 * On internal client machines, replaces a site= argument with ip=<fully qualified name>, looked up
 * through TunnelClient. In forced mode it instead replaces an ip= value that looks like a site
 * code. All other arguments keep their order; every existing ip= and site= entry is removed, and
 * the new ip= entry goes at the end. Non-internal clients, null input, or no matching parameter
 * get the original array back.
 */
package com.taltalix.bootstrap;

import com.taltalix.bootstrap.tunnel.Debug;
import com.taltalix.bootstrap.tunnel.TunnelClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SiteCodeRewriter {
	private static final String IP = "ip";
	private static final String SITE = "site";
	/**
	 * Set by forceRewrite and never cleared, so later rewrite calls on the same instance also run
	 * in forced mode.
	 */
	private boolean force = false;

	SiteCodeRewriter() {
	}

	public static SiteCodeRewriter newInstance() {
		return new SiteCodeRewriter();
	}

	public String[] rewrite(String... args) {
		if (!Internals.isInternalClient()) {
			return args;
		}
		if (args == null) {
			return args;
		}
		List<String> newArgs = new ArrayList<>(Arrays.asList(args));
		// Forced mode reads ip= instead of site=, and rewrites only values that pass isSiteCode.
		String siteParamName = force ? IP : SITE;
		if (hasParam(newArgs, siteParamName)) {
			String siteCode = getParam(newArgs, siteParamName);
			if (force && !isSiteCode(siteCode)) {
				return args;
			}
			// A lookup failure surfaces as a RuntimeException thrown out of rewrite.
			String fqdn = callFindFqdn(siteCode);
			Debug.print("found %s as address for site=%s%n", fqdn, siteCode);
			String newIPArg = "ip=" + fqdn;
			removeParam(newArgs, IP);
			removeParam(newArgs, SITE);

			newArgs.add(newIPArg);
			System.out.println("added arg '" + newIPArg + "'");
			return newArgs.toArray(new String[0]);
		}
		return args;
	}

	public String[] forceRewrite(String... args) {
		force = true;
		return rewrite(args);
	}
	
	private boolean isSiteCode(String s) {
		if (s == null) {
			return false;
		}
		if (s.length() > 5) {
			return false;
		}
		if (s.contains(".")) {
			return false;
		}
		return true;
	}

	protected static boolean hasParam(List<String> argList, String param) {
		String value = getParam(argList, param);
		return value != null && !value.isEmpty();
	}

	private static String getParam(List<String> argList, String param) {
		if (!param.endsWith("=")) {
			param = param + "=";
		}
		for (String arg : argList) {
			// The first matching argument wins; "site=" with nothing after it is skipped. The
			// value is lowercased with the English locale.
			if (arg.startsWith(param) && arg.length() > param.length()) {
				String candidate = arg.substring(param.length());
				return candidate.toLowerCase(Locale.ENGLISH);
			}
		}
		return null;
	}

	private static void removeParam(List<String> args, String param) {
		if (!param.endsWith("=")) {
			param = param + "=";
		}
		Iterator<String> it = args.iterator();
		while (it.hasNext()) {
			// Removes every entry with the prefix, including those with empty values.
			if (it.next().startsWith(param)) {
				it.remove();
			}
		}
	}

	protected String callFindFqdn(String arg) {
		try {
			return TunnelClient.newInstance().findFqdn(arg);
		} catch (IOException e) {
			throw new RuntimeException("unable to find fqdn for " + arg);
		}
	}
}
