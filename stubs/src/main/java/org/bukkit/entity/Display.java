// Stand-in for the Paper API: an entity that only shows something; its look is not modelled.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {

    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public Display(Location at) {
        super(at);
    }

    /** Accepted and ignored, like the other looks: the console shows only a display's text. */
    public void setBillboard(Billboard billboard) {
    }

    public void setViewRange(float range) {
    }
}
