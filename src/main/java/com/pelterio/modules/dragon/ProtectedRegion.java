package com.pelterio.modules.dragon;

import com.pelterio.util.Cuboid;

/**
 * A named area whose own blocks players may not break.
 *
 * @param id   the name given at {@code /dragon region add}, as typed
 * @param area the protected blocks
 */
public record ProtectedRegion(String id, Cuboid area) {
}
