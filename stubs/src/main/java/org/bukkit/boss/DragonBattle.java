// Stand-in for the Paper API: the dragon fight of an End world.
package org.bukkit.boss;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EnderDragon;

public class DragonBattle {

    private final World world;
    private boolean previouslyKilled;

    public DragonBattle(World world, boolean previouslyKilled) {
        this.world = world;
        this.previouslyKilled = previouslyKilled;
    }

    /** The living dragon of this End, or null. */
    public EnderDragon getEnderDragon() {
        for (EnderDragon dragon : world.getEntitiesByClass(EnderDragon.class)) {
            return dragon;
        }
        return null;
    }

    /**
     * Spawns a new dragon (with CreatureSpawnEvent) above the centre at once; a vanilla respawn
     * takes crystals and time. False when a dragon is alive already.
     */
    public boolean initiateRespawn() {
        if (getEnderDragon() != null) {
            return false;
        }
        world.spawn(new Location(world, 0.5, world.getHighestBlockYAt(0, 0) + 20, 0.5), EnderDragon.class, null);
        return true;
    }

    public boolean hasBeenPreviouslyKilled() {
        return previouslyKilled;
    }

    public void setPreviouslyKilled(boolean previouslyKilled) {
        this.previouslyKilled = previouslyKilled;
    }
}
