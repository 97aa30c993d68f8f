// Stand-in for the Paper API: something shot, which remembers its shooter.
package org.bukkit.entity;

import org.bukkit.Location;

public class Projectile extends Entity {

    private Entity shooter;

    public Projectile(Location at) {
        super(at);
    }

    public Entity getShooter() {
        return shooter;
    }

    public void setShooter(Entity shooter) {
        this.shooter = shooter;
    }
}
