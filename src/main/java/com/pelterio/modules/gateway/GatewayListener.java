package com.pelterio.modules.gateway;

import com.pelterio.PelteRioPlugin;
import com.pelterio.util.Text;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Portal creation, use and break protection. Players open a gateway portal with a keystone.
 */
public final class GatewayListener implements Listener {

    private final PelteRioPlugin plugin;
    private final GatewayService service;

    public GatewayListener(PelteRioPlugin plugin, GatewayService service) {
        this.plugin = plugin;
        this.service = service;
    }

    // ── Creation ────────────────────────────────────────────────────────────────────────────────────

    /**
     * Right-clicking a block with a keystone turns the clicked or adjacent block into a portal. The event is
     * cancelled so neither the item nor the clicked block is used normally.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onKeystoneUse(PlayerInteractEvent event) {
        // consumeOne needs to know which hand held the keystone.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null || event.getHand() == null) {
            return;
        }
        ItemStack inHand = event.getItem();
        if (!service.isKeystone(inHand)) {
            return;
        }
        // Cancelled before placement is checked, so even a failed attempt never places or uses the
        // keystone as a normal item.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        Player player = event.getPlayer();
        Block target = resolveTarget(event);
        if (target == null) {
            plugin.messages().send(player, "gateway.portal-denied-location", Map.of());
            return;
        }
        // A keystone is spent only when a portal was actually created.
        if (createPortal(player, target)) {
            consumeOne(player, event.getHand());
        }
    }

    /**
     * A keystone placed as a block is converted into a portal in place; if that fails the placement is cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onKeystonePlace(BlockPlaceEvent event) {
        if (!service.isKeystone(event.getItemInHand())) {
            return;
        }
        if (!createPortal(event.getPlayer(), event.getBlockPlaced())) {
            event.setCancelled(true);
        }
    }

    /**
     * Pick where the portal goes: the clicked block itself if it is replaceable, otherwise the block against the
     * clicked face if that one may be transformed.
     */
    private Block resolveTarget(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        BlockFace face = event.getBlockFace();
        if (clicked == null || face == null || face == BlockFace.SELF) {
            return null;
        }
        // A replaceable block, e.g. tall grass, becomes the portal itself.
        if (clicked.isReplaceable()) {
            return clicked;
        }
        Block relative = clicked.getRelative(face);
        return canTransform(relative) ? relative : null;
    }

    /** Whether a block is empty or replaceable and so may be rewritten into a portal. */
    private boolean canTransform(Block block) {
        return block != null && block.getWorld() != null && (block.isEmpty() || block.isReplaceable());
    }

    private boolean createPortal(Player player, Block anchor) {
        if (anchor == null) {
            return false;
        }
        if (!canTransform(anchor)) {
            plugin.messages().send(player, "gateway.portal-denied-location", Map.of());
            return false;
        }
        String denial = service.placementDenial(player, anchor.getLocation());
        if (denial != null) {
            player.sendMessage(Text.component(plugin.messages().prefix() + denial));
            return false;
        }

        // The old block data is kept so the block can be restored if recording fails.
        BlockData previous = anchor.getBlockData();
        // Physics is off so neighbouring blocks do not react to the swap.
        anchor.setType(service.portalBlockMaterial(), false);

        // The block is changed before recording. A null result means the service rejected the
        // portal, and the change is rolled back.
        GatewayPortal portal = service.recordPortal(player, anchor.getLocation());
        if (portal == null) {
            anchor.setBlockData(previous, false);
            plugin.messages().send(player, "gateway.portal-failed", Map.of());
            return false;
        }
        plugin.messages().send(player, "gateway.portal-created", Map.of());
        return true;
    }

    /** Spend one keystone from the stack the player clicked with. */
    private void consumeOne(Player player, EquipmentSlot hand) {
        // The hand is read again and re-checked, since the stack may differ from the one in the
        // event.
        ItemStack current = hand == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        if (!service.isKeystone(current)) {
            return;
        }
        int amount = current.getAmount();
        // A last keystone clears the slot rather than leaving a stack of 0.
        if (amount <= 1) {
            setHand(player, hand, null);
        } else {
            current.setAmount(amount - 1);
            setHand(player, hand, current);
        }
    }

    // ── Use ─────────────────────────────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent fires once per hand. Using only the main hand keeps one click from
        // teleporting twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null
                || event.getHand() != EquipmentSlot.HAND
                || !service.isEnabled()) {
            return;
        }
        // A keystone in hand creates a portal, it does not use one.
        if (service.isKeystone(event.getItem())) {
            return;
        }
        GatewayPortal portal = service.portalAt(event.getClickedBlock().getLocation());
        if (portal == null) {
            return;
        }
        // Cancelled so the clicked block's own interaction does not also run.
        event.setCancelled(true);
        service.teleport(event.getPlayer());
    }

    // ── Break protection ────────────────────────────────────────────────────────────────────────────

    /** Only the owner or a player with bypass may break a portal. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreakGuard(BlockBreakEvent event) {
        GatewayPortal portal = service.portalAt(event.getBlock().getLocation());
        if (portal == null) {
            return;
        }
        Player player = event.getPlayer();
        if (player.getUniqueId().equals(portal.owner()) || service.hasBypass(player)) {
            return;
        }
        event.setCancelled(true);
        plugin.messages().send(player, "gateway.portal-remove-denied", Map.of());
    }

    /** Removing a portal gives a keystone back to its owner if they are online. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Location anchor = event.getBlock().getLocation();
        GatewayPortal portal = service.portalAt(anchor);
        if (portal == null) {
            return;
        }
        // A refund is given only if this call removed the portal, so one portal yields at most one
        // keystone.
        if (!service.removePortalByAnchor(anchor)) {
            return;
        }
        // An owner who is offline gets no keystone back.
        Player owner = Bukkit.getPlayer(portal.owner());
        if (owner != null) {
            returnKeystone(owner, anchor);
        }
        // Sent to the breaker, who may be a bypass player and not the owner.
        plugin.messages().send(event.getPlayer(), "gateway.portal-removed", Map.of());
    }

    /** Explosions never destroy portal blocks. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // HIGHEST so portal blocks are filtered out after lower-priority handlers have changed the
        // list.
        event.blockList().removeIf(block -> service.portalAt(block.getLocation()) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> service.portalAt(block.getLocation()) != null);
    }

    // ── Keystone representation ─────────────────────────────────────────────────────────────────────

    /** Hand the owner a keystone back; what does not fit is dropped at the portal's location. */
    private void returnKeystone(Player owner, Location dropAt) {
        ItemStack keystone = service.buildKeystone(owner, 1);
        Map<Integer, ItemStack> leftover = owner.getInventory().addItem(keystone);
        // Falls back to the owner's own location when the anchor has no world.
        Location drop = dropAt != null && dropAt.getWorld() != null ? dropAt : owner.getLocation();
        for (ItemStack stack : leftover.values()) {
            drop.getWorld().dropItemNaturally(drop, stack);
        }
        plugin.messages().send(owner, "gateway.keystone-returned", Map.of());
    }

    /** Set the item in the given hand slot. */
    private void setHand(Player player, EquipmentSlot hand, ItemStack item) {
        if (hand == EquipmentSlot.OFF_HAND) {
            player.getInventory().setItemInOffHand(item);
        } else {
            player.getInventory().setItemInMainHand(item);
        }
    }
}
