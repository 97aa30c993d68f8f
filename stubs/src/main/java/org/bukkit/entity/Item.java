// Stand-in for the Paper API: an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {

    private final ItemStack stack;

    public Item(Location at, ItemStack stack) {
        super(at);
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack.clone();
    }
}
