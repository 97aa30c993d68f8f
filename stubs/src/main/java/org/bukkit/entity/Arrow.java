// Stand-in for the Paper API: an arrow, as the console's hit verb shoots it.
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends Projectile {

    public Arrow(Location at) {
        super(at);
    }
}
