/*
 * Helpers for servlet cookies and the application's base URL. Each method is static and works only
 * on the request or response it is passed, so nothing is shared between calls.
 */
package com.calrodor.analyzer.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CookieUtils {

	/**
	 * Logger for this class
	 */
	private static transient Log log = LogFactory.getLog(CookieUtils.class);

	public static void setCookie(HttpServletResponse res, String key, String value, String path) {
		if (log.isDebugEnabled()) {
			log.debug("Setting cookie '" + key + "' on path '" + path + "'");
		}
		Cookie cookie = new Cookie(key, value);
		cookie.setSecure(false);
		cookie.setPath(path);
		// The lifetime is in seconds: 60*60*24*30 = 2,592,000, which is 30 days.
		cookie.setMaxAge(60*60*24*30);
		res.addCookie(cookie);
	}

	public static Cookie getCookie(HttpServletRequest req, String key) {
		Cookie[] cookies = req.getCookies();
		if (cookies == null) {
			return null;
		}

		Cookie matchingCookie = null;
		for (int ii = 0; ii < cookies.length; ii++) {
			Cookie cookie = cookies[ii];
			// Cookies with an empty value are skipped, so a cookie that was cleared by setting ""
			// counts as absent. If several cookies share the name, the first non-empty one wins.
			if (cookie.getName().equals(key) && !cookie.getValue().equals("")) {
				matchingCookie = cookie;
				break;
			}
		}
		return matchingCookie;
	}
	
	public static void removeCookie(HttpServletResponse res, Cookie cookie, String path) {
		if (cookie != null) {
			// A max age of 0 tells the browser to delete the cookie. The path must match the one
			// used when it was set, or the browser keeps the original.
			cookie.setMaxAge(0);
			cookie.setPath(path);
			res.addCookie(cookie);
		}
	}
	
	public static String getAppUrl(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		
		int port = request.getServerPort();
		// A negative port is treated as 80, so it is left out of plain http URLs below.
		if (port < 0) {
			port = 80;
		}
		String scheme = request.getScheme();
		sb.append(scheme);
		sb.append("://");
		sb.append(request.getServerName());
		if ((scheme.equals("http") && (port != 80) || (scheme.equals("https") && (port != 443)))) {
			sb.append(':');
			sb.append(port);
		}
		sb.append(request.getContextPath());
		
		return sb.toString();
	}
}
