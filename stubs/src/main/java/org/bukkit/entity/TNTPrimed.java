// Stand-in for the Paper API: lit TNT, the source of the console's explode verb.
package org.bukkit.entity;

import org.bukkit.Location;

public class TNTPrimed extends Entity {

    public TNTPrimed(Location at) {
        super(at);
    }
}
