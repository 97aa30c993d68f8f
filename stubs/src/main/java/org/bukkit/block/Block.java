// Stand-in for the Paper API: a block position in a world; its type lives in the world.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    /** Physics is not modelled, so both forms do the same. */
    public void setType(Material type, boolean applyPhysics) {
        setType(type);
    }

    public BlockData getBlockData() {
        return new BlockData(getType());
    }

    /**
     * Keeps only the material and ignores applyPhysics, while Paper sets the block's full state
     * and can update its neighbours.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        setType(data.getMaterial());
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    /** Air and plants, which a placed block takes the place of. */
    public boolean isReplaceable() {
        // Paper also counts blocks such as water, lava and vines as replaceable; this stub counts
        // only air and the two grasses.
        Material type = getType();
        return type.isAir() || type == Material.SHORT_GRASS || type == Material.TALL_GRASS;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block o && o.world == world && o.x == x && o.y == y && o.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z + " " + getType();
    }
}
