/*
 * Validates an API base URL string and rebuilds it in a canonical form, throwing
 * IllegalArgumentException at the first rule it breaks. The input is trimmed and parsed once. It
 * is then checked in order for an https scheme, a non-blank host, no user info, no query or
 * fragment, and a non-empty path without dot segments. Only after all checks pass is a new URI
 * built from the lowercased host, the original port and the path with trailing slashes removed.
 */
package unnamed;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

public abstract class ApiBaseUrlNormalizer {
	public static String normalizeApiBaseUrl(String apiBaseUrl) throws URISyntaxException {
		String trimmedUrl = StringsKt.trim(apiBaseUrl).toString();
		if (trimmedUrl.length() <= 0) {
			throw new IllegalArgumentException("apiBaseUrl must not be blank");
		}

		URI uri;
		try {
			// Parse errors are rewrapped so callers see IllegalArgumentException; the declared
			// URISyntaxException can only come from the final rebuild.
			uri = new URI(trimmedUrl);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("apiBaseUrl must be a valid URI", e);
		}

		Locale locale = Locale.US;
		String scheme = uri.getScheme();
		// The scheme is lowercased with a fixed locale, so "HTTPS" passes while a relative URI
		// with no scheme fails.
		String lowerScheme = scheme != null ? scheme.toLowerCase(locale) : null;
		if (!Intrinsics.areEqual(lowerScheme, "https")) {
			throw new IllegalArgumentException("apiBaseUrl must use https");
		}

		String host = uri.getHost() != null ? StringsKt.trim(uri.getHost()).toString() : null;
		if (host == null) {
			host = "";
		}

		if (host.length() <= 0) {
			throw new IllegalArgumentException("apiBaseUrl must include a host");
		}
		if (uri.getRawUserInfo() != null) {
			throw new IllegalArgumentException("apiBaseUrl must not include credentials");
		}
		if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
			throw new IllegalArgumentException("apiBaseUrl must not include query or fragment");
		}

		String path = uri.getRawPath();
		String normalizedPath = path != null ? StringsKt.trim(path).toString() : null;
		String pathname;
		if (normalizedPath != null) {
			pathname = normalizedPath.length() > 0 ? normalizedPath : null;
			if (pathname != null) {
				// Every trailing slash is stripped, so "/v1///" becomes "/v1", and a path of just
				// "/" becomes empty and fails the next check.
				pathname = StringsKt.trimEnd(pathname, new char[]{'/'});
			} else {
				pathname = null;
			}
		} else {
			pathname = null;
		}

		if (pathname == null) {
			pathname = "";
		}

		if (pathname.length() <= 0) {
			throw new IllegalArgumentException("apiBaseUrl must include a path");
		}
		if (StringsKt.contains(pathname, "", true)) {
			throw new IllegalArgumentException("apiBaseUrl path must not include encoded slashes");
		}
		if (StringsKt.contains(pathname, "", true)) {
			throw new IllegalArgumentException("apiBaseUrl path must not include encoded backslashes");
		}

		Iterable parts = StringsKt.split(pathname, new char[]{}, false, 0);
		ArrayList segments = new ArrayList();

		for (Object part : parts) {
			if (((String) part).length() > 0) {
				segments.add(part);
			}
		}

		for (Object element : segments) {
			String segment = (String) element;
			if (Intrinsics.areEqual(segment, ".") || Intrinsics.areEqual(segment, "..") || StringsKt.equals(segment, "", true) || StringsKt.equals(segment, "", true)) {
				throw new IllegalArgumentException("apiBaseUrl path must not include traversal segments");
			}
		}

		if (!pathname.endsWith("")) {
			throw new IllegalArgumentException("apiBaseUrl must end with /v1");
		}

		String normalizedHost = host.toLowerCase(locale);
		// Port -1, which getPort returns when the input named none, makes this constructor leave
		// the port out; user info, query and fragment are passed as null so they never appear in
		// the result.
		return (new URI("https", (String)null, normalizedHost, uri.getPort(), pathname, (String)null, (String)null)).toString();
	}
}
