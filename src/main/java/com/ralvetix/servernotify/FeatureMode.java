/*
 * Three-way access setting for a feature, each with a display label, parsed leniently from text.
 */
package com.ralvetix.servernotify;

import java.util.Locale;

public enum FeatureMode {
    EVERYONE("Everyone"),
    OPERATORS_ONLY("Operators Only"),
    DISABLED("Disabled");

    private final String label;

    FeatureMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Case, spaces and hyphens don't matter, so " operators-only" becomes OPERATORS_ONLY; blank or
     * unknown text gives the fallback.
     */
    public static FeatureMode parse(String raw, FeatureMode fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        String normalized = raw.trim().toUpperCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_');
        try {
            return FeatureMode.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
