// Stand-in for Firebase Remote Config (not served here): a value as the file gives it, as text. A
// missing key (null) reads as 0, false or "". Text that is not of the type asked for throws
// IllegalArgumentException.
package com.google.firebase.remoteconfig;

import java.util.Arrays;
import java.util.List;

final class RemoteConfigValue implements FirebaseRemoteConfigValue {

    private static final List<String> TRUE_TEXTS = Arrays.asList("1", "true", "t", "yes", "y", "on");
    private static final List<String> FALSE_TEXTS = Arrays.asList("0", "false", "f", "no", "n", "off", "");

    private final String text;

    RemoteConfigValue(String text) {
        this.text = text;
    }

    @Override
    public double asDouble() {
        return text == null ? 0 : Double.parseDouble(text.trim());
    }

    @Override
    public long asLong() {
        return text == null ? 0 : Long.parseLong(text.trim());
    }

    @Override
    public boolean asBoolean() {
        if (text == null) return false;
        String lower = text.trim().toLowerCase();
        if (TRUE_TEXTS.contains(lower)) return true;
        if (FALSE_TEXTS.contains(lower)) return false;
        throw new IllegalArgumentException("[" + text + "] is not a boolean");
    }

    @Override
    public String asString() {
        return text == null ? "" : text;
    }
}
