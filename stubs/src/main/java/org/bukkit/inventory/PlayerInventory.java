// Stand-in for the Paper API: a player's 36 storage slots (slot 0 is the main hand) and off hand.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {

    private static final int SIZE = 36;

    private final ItemStack[] slots = new ItemStack[SIZE];
    private ItemStack offHand;

    private static ItemStack orAir(ItemStack stack) {
        return stack == null ? new ItemStack(Material.AIR, 0) : stack;
    }

    private static ItemStack stored(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0 ? null : stack.clone();
    }

    /** The stack itself (not a copy), or an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        return orAir(slots[0]);
    }

    public void setItemInMainHand(ItemStack stack) {
        slots[0] = stored(stack);
    }

    public ItemStack getItemInOffHand() {
        return orAir(offHand);
    }

    public void setItemInOffHand(ItemStack stack) {
        offHand = stored(stack);
    }

    /** The storage slots, empty ones null; a copy of the array, holding the stacks themselves. */
    public ItemStack[] getStorageContents() {
        return slots.clone();
    }

    /**
     * Fills matching stacks first, then empty slots. Returns what did not fit, by the index of the
     * argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            int left = item.getAmount();
            for (int slot = 0; slot < SIZE && left > 0; slot++) {
                ItemStack present = slots[slot];
                if (present != null && present.isSimilar(item)) {
                    int moved = Math.min(left, present.getMaxStackSize() - present.getAmount());
                    if (moved > 0) {
                        present.setAmount(present.getAmount() + moved);
                        left -= moved;
                    }
                }
            }
            for (int slot = 0; slot < SIZE && left > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(left, item.getMaxStackSize()));
                    slots[slot] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }

    /** Takes over another inventory's contents (a player object made anew on rejoin). */
    public void copyFrom(PlayerInventory other) {
        System.arraycopy(other.slots, 0, slots, 0, SIZE);
        offHand = other.offHand;
    }
}
