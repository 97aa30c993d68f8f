package com.pelterio.util;

import java.util.Locale;
import java.util.regex.Pattern;

/** World names, which double as folder names under the world container. */
public final class WorldNames {

    /** No separators or dots, so a name can never point outside its own folder. */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_-]+");

    private WorldNames() {
    }

    public static boolean isValid(String name) {
        return name != null && VALID.matcher(name).matches();
    }

    /** The lookup key of a name: world names compare without regard to case. */
    public static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public static boolean equal(String first, String second) {
        return first != null && second != null && first.equalsIgnoreCase(second);
    }
}
