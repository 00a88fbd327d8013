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
			ArgumentChecks.fail("apiBaseUrl must not be blank");
			return null;
		}

		URI uri;
		try {
			uri = new URI(trimmedUrl);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("apiBaseUrl must be a valid URI", e);
		}

		Locale locale = Locale.US;
		String scheme = uri.getScheme();
		String lowerScheme = scheme != null ? scheme.toLowerCase(locale) : null;
		if (!Intrinsics.areEqual(lowerScheme, "https")) {
			ArgumentChecks.fail("apiBaseUrl must use https");
			return null;
		}

		String host = uri.getHost() != null ? StringsKt.trim(uri.getHost()).toString() : null;
		if (host == null) {
			host = "";
		}

		if (host.length() <= 0) {
			ArgumentChecks.fail("apiBaseUrl must include a host");
			return null;
		}
		if (uri.getRawUserInfo() != null) {
			ArgumentChecks.fail("apiBaseUrl must not include credentials");
			return null;
		}
		if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
			ArgumentChecks.fail("apiBaseUrl must not include query or fragment");
			return null;
		}

		String path = uri.getRawPath();
		String normalizedPath = path != null ? StringsKt.trim(path).toString() : null;
		String pathname;
		if (normalizedPath != null) {
			pathname = normalizedPath.length() > 0 ? normalizedPath : null;
			if (pathname != null) {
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
			ArgumentChecks.fail("apiBaseUrl must include a path");
			return null;
		}
		if (StringsKt.contains(pathname, "", true)) {
			ArgumentChecks.fail("apiBaseUrl path must not include encoded slashes");
			return null;
		}
		if (StringsKt.contains(pathname, "", true)) {
			ArgumentChecks.fail("apiBaseUrl path must not include encoded backslashes");
			return null;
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
			if (Intrinsics.areEqual(segment, ".") || Intrinsics.areEqual(segment, "..") || StringJvmUtils.equalsIgnoreCase(segment, "") || StringJvmUtils.equalsIgnoreCase(segment, "")) {
				ArgumentChecks.fail("apiBaseUrl path must not include traversal segments");
				return null;
			}
		}

		if (!pathname.endsWith("")) {
			ArgumentChecks.fail("apiBaseUrl must end with /v1");
			return null;
		}

		String normalizedHost = host.toLowerCase(locale);
		return (new URI("https", (String)null, normalizedHost, uri.getPort(), pathname, (String)null, (String)null)).toString();
	}
}
