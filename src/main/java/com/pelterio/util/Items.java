package com.pelterio.util;

import org.bukkit.Material;

/** Item helpers for config values. */
public final class Items {

    private Items() {
    }

    /** The named material, ignoring case, or the fallback when the name is blank or unknown. */
    public static Material material(String name, Material fallback) {
        Material material = name == null || name.isBlank() ? null : Material.matchMaterial(name.trim());
        return material == null ? fallback : material;
    }
}
