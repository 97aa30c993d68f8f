package com.pelterio.display;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * A boss bar per player, so each viewer sees a title in their own language.
 *
 * <p>Must be used from the server thread.
 */
public final class WorldBossBar {

    private final Function<Player, Component> title;
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
    private BossBar.Color color;
    private BossBar.Overlay overlay;

    /**
     * @param title builds the title for one viewer on each update
     */
    public WorldBossBar(Function<Player, Component> title, BossBar.Color color, BossBar.Overlay overlay) {
        this.title = title;
        this.color = color;
        this.overlay = overlay;
    }

    /** Shows the player their bar with a fresh title and the given progress, or hides it. */
    public void update(Player player, boolean visible, float progress) {
        if (!visible) {
            hide(player);
            return;
        }
        // Clamped, because a bar refuses progress outside 0..1.
        float clamped = Math.max(0f, Math.min(1f, progress));
        BossBar bar = bars.get(player.getUniqueId());
        if (bar == null) {
            bar = BossBar.bossBar(title.apply(player), clamped, color, overlay);
            bars.put(player.getUniqueId(), bar);
            player.showBossBar(bar);
            return;
        }
        bar.name(title.apply(player));
        bar.progress(clamped);
        bar.color(color);
        bar.overlay(overlay);
    }

    public void hide(Player player) {
        BossBar bar = bars.remove(player.getUniqueId());
        if (bar != null) {
            player.hideBossBar(bar);
        }
    }

    public void hideAll(Collection<? extends Player> players) {
        for (Player player : players) {
            hide(player);
        }
    }

    /**
     * Sets the colour and overlay that the next {@link #update} gives the player it updates. Not
     * applied to every bar at once, since callers such as the reset countdown set a style per
     * player before updating that player's bar.
     */
    public void setStyle(BossBar.Color color, BossBar.Overlay overlay) {
        this.color = color;
        this.overlay = overlay;
    }
}
