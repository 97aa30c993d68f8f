// Stand-in for the Paper API: a player clicked; handlers may deny the block's or the item's use.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private Result useItemInHand = Result.DEFAULT;

    /** {@code item} is null for an empty hand. */
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, BlockFace face,
                               EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
        this.face = face;
        this.hand = hand;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clicked;
    }

    public BlockFace getBlockFace() {
        return face;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    /** The stand-in's clicked blocks do nothing of their own, so the result is not kept. */
    public void setUseInteractedBlock(Result result) {
    }

    public Result useItemInHand() {
        return useItemInHand;
    }

    public void setUseItemInHand(Result result) {
        useItemInHand = result;
    }
}
