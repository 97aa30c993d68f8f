package com.pelterio.display;

import com.pelterio.util.Text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * An in-world board rendered with a floating {@link TextDisplay}.
 *
 * <p>This is <em>not</em> the player sidebar — it draws a board in the world. Each board is
 * anchored at a location and tagged with the {@code status_board} persistent-data key so it
 * can be found again and never confused with another plugin's displays.
 *
 * <p>All methods touch world/entity state and must run on the server thread.
 */
public final class StatusBoard {

    /**
     * Key name for the entity tag. Changing it hides boards spawned under the old key from every
     * removal method here.
     */
    private static final String TAG_KEY = "status_board";

    private final Plugin plugin;
    private final NamespacedKey tag;

    /**
     * @param plugin the owning plugin (supplies the entity tag namespace)
     */
    public StatusBoard(Plugin plugin) {
        this.plugin = plugin;
        // The key is namespaced to this plugin, so another plugin's tag with the same key string
        // never matches.
        this.tag = new NamespacedKey(plugin, TAG_KEY);
    }

    /**
     * Spawn (or replace) a board. Any existing board with the same id near the anchor is
     * removed first, so calling this is always safe.
     *
     * @param id        board id (namespace)
     * @param anchor    where the board floats
     * @param lines     text lines, top to bottom
     * @param viewRange how far away the board is visible
     */
    public void draw(String id, Location anchor, List<String> lines, double viewRange) {
        // Nothing happens for a missing world or an empty line list, and any existing board stays
        // in place, because remove only runs after this check.
        if (anchor == null || anchor.getWorld() == null || lines == null || lines.isEmpty()) {
            return;
        }
        // Removal has to come before spawning. The other way round, the new display would sit
        // inside the 1.5-block search box and be deleted immediately.
        remove(id, anchor);
        Component text = Component.join(JoinConfiguration.newlines(), Text.components(lines));
        // Clamped so a zero or negative range still gives 1.0.
        float range = (float) Math.max(1.0, viewRange);

        // Everything is configured inside the spawn callback, before the entity joins the world,
        // so no client ever sees an untagged or unstyled board.
        anchor.getWorld().spawn(anchor, TextDisplay.class, display -> {
            display.text(text);
            display.setBillboard(Display.Billboard.CENTER); // always facing the player
            display.setViewRange(range);
            display.setShadowed(false);
            display.setSeeThrough(false);
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            // Never written to the world save.
            display.setPersistent(false);
            // This id tag is all that matches() checks. A board without it can only be removed by
            // removeAllEverywhere.
            display.getPersistentDataContainer().set(tag, PersistentDataType.STRING, id);
        });
    }

    /**
     * Remove the board(s) with the given id near the anchor.
     *
     * @param id     board id
     * @param anchor where to look
     */
    public void remove(String id, Location anchor) {
        if (anchor == null || anchor.getWorld() == null) {
            return;
        }
        // Only entities within 1.5 blocks of the anchor on each axis are checked. A board further
        // away is only found by removeAll.
        for (Entity entity : anchor.getWorld().getNearbyEntities(anchor, 1.5, 1.5, 1.5)) {
            if (matches(entity, id)) {
                entity.remove();
            }
        }
    }

    /**
     * Remove every board with the given id in a world.
     *
     * @param world world to clean, may be null (no-op)
     * @param id    board id
     */
    public void removeAll(World world, String id) {
        if (world == null) {
            return;
        }
        for (TextDisplay display : world.getEntitiesByClass(TextDisplay.class)) {
            if (matches(display, id)) {
                display.remove();
            }
        }
    }

    /**
     * Remove every board spawned by this plugin across all worlds.
     *
     * @return number of boards removed
     */
    public int removeAllEverywhere() {
        int removed = 0;
        for (World world : plugin.getServer().getWorlds()) {
            // Walks a copy, so removing entities does not change the collection being iterated.
            for (TextDisplay display : new ArrayList<>(world.getEntitiesByClass(TextDisplay.class))) {
                // The presence of the tag is enough here, whatever id it holds.
                if (display.getPersistentDataContainer().has(tag, PersistentDataType.STRING)) {
                    display.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    private boolean matches(Entity entity, String id) {
        if (!(entity instanceof TextDisplay display)) {
            return false;
        }
        String stored = display.getPersistentDataContainer().get(tag, PersistentDataType.STRING);
        // Exact, case-sensitive match on the stored id.
        return stored != null && stored.equals(id);
    }
}
