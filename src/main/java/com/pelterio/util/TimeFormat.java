package com.pelterio.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Short durations such as {@code 2d 3h}, in the viewer's words for the units. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * The two largest non-zero units of a duration, each a number followed by its word.
     *
     * @param words the unit words under the keys day, hour, minute and second
     */
    public static String compact(long seconds, Map<String, String> words) {
        long remaining = Math.max(0L, seconds);
        long[] amounts = {remaining / 86_400L, remaining % 86_400L / 3_600L, remaining % 3_600L / 60L, remaining % 60L};
        String[] units = {"day", "hour", "minute", "second"};
        List<String> parts = new ArrayList<>();
        for (int index = 0; index < units.length && parts.size() < 2; index++) {
            if (amounts[index] > 0) {
                parts.add(amounts[index] + words.getOrDefault(units[index], ""));
            }
        }
        return parts.isEmpty() ? "0" + words.getOrDefault("second", "") : String.join(" ", parts);
    }
}
