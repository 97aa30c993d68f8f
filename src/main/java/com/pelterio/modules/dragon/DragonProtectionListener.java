package com.pelterio.modules.dragon;

import com.pelterio.PelteRioPlugin;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.ComplexEntityPart;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Guards the protected regions: players may build in them and take back what they built, but not
 * break the region's own blocks; with protect-from-dragon the dragon cannot break them either.
 */
public final class DragonProtectionListener implements Listener {

    private final PelteRioPlugin plugin;
    private final DragonService dragon;

    public DragonProtectionListener(PelteRioPlugin plugin, DragonService dragon) {
        this.plugin = plugin;
        this.dragon = dragon;
    }

    private boolean active() {
        DragonConfig config = dragon.config();
        return config.enabled() && config.protectionEnabled();
    }

    /** A region's own block stays unless the player placed it or holds the bypass permission. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Location at = event.getBlock().getLocation();
        if (!active() || !dragon.protection().isProtected(at) || dragon.protection().isPlaced(at)) {
            return;
        }
        Player player = event.getPlayer();
        if (player.hasPermission(dragon.config().protectionBypassPermission())) {
            return;
        }
        event.setCancelled(true);
        plugin.messages().send(player, "dragon.protected", Map.of());
    }

    /** Recorded at MONITOR, so a placement another plug-in cancels is never counted. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Location at = event.getBlockPlaced().getLocation();
        if (active() && dragon.protection().isProtected(at)) {
            dragon.protection().markPlaced(at);
        }
    }

    /** Forgotten only when the break went through, so after a cancelled break the block stays breakable. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroken(BlockBreakEvent event) {
        dragon.protection().forgetPlaced(event.getBlock().getLocation());
    }

    /** The dragon's block damage arrives as an explosion of the dragon or one of its body parts. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!active() || !dragon.config().protectFromDragon() || !isDragon(event.getEntity())) {
            return;
        }
        event.blockList().removeIf(block -> dragon.protection().isProtected(block.getLocation()));
    }

    private static boolean isDragon(Entity entity) {
        return entity instanceof EnderDragon
                || entity instanceof ComplexEntityPart part && part.getParent() instanceof EnderDragon;
    }
}
