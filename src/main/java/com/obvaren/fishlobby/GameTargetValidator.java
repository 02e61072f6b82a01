/*
 * Static checks for the two kinds of game target: an https vendor URL whose host is on an allow
 * list, and a relative HTML path under games/.
 */
package com.obvaren.fishlobby;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

final class GameTargetValidator {
    private static final Pattern EMBEDDED_ENTRY = Pattern.compile("^games/[A-Za-z0-9_-]+/[A-Za-z0-9_./-]+\\.html$");

    private GameTargetValidator() {}

    static boolean isSecureVendorUrl(String raw, String allowedHostList) {
        if (raw == null || raw.trim().isEmpty()) return false;
        try {
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null) {
                return false;
            }
            // Matching is case-insensitive and each entry is trimmed, so "a.com, B.com" accepts
            // the host "b.com".
            for (String host : allowedHostList.split(",")) {
                if (uri.getHost().equalsIgnoreCase(host.trim())) return true;
            }
        } catch (URISyntaxException ignored) {
            return false;
        }
        return false;
    }

    static boolean isSafeEmbeddedEntry(String entry) {
        // The pattern's character class allows '.', so "games/x/../y.html" would match; the
        // explicit ".." test rejects it.
        return entry != null
            && !entry.contains("..")
            && !entry.contains(":")
            && EMBEDDED_ENTRY.matcher(entry).matches();
    }
}
