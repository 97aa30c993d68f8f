package com.pelterio.modules.dragon;

import com.pelterio.PelteRioPlugin;
import com.pelterio.util.Text;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Makes and recognises the slayer weapon, a sword that kills the Ender Dragon with one hit.
 */
public final class DragonSlayerService {

    private final PelteRioPlugin plugin;
    private final NamespacedKey slayerKey;

    public DragonSlayerService(PelteRioPlugin plugin) {
        this.plugin = plugin;
        this.slayerKey = new NamespacedKey(plugin, "dragon_slayer");
    }

    /**
     * Turns the sword in the player's main hand into the slayer weapon.
     *
     * @return false when the main hand holds no sword
     */
    public boolean enchantHeldSword(Player player) {
        ItemStack sword = player.getInventory().getItemInMainHand();
        // Every sword material, wooden to netherite, ends in _SWORD.
        if (sword == null || !sword.getType().name().endsWith("_SWORD")) {
            return false;
        }
        ItemMeta meta = sword.getItemMeta();
        if (meta == null) {
            return false;
        }
        // Name and lore are in the language of the player who made it; the tag alone identifies it.
        meta.displayName(Text.itemText(plugin.messages().text(player, "dragon.slayer-name")));
        List<Component> lore = plugin.messages().lines(player, "dragon.slayer-lore").stream()
                .map(Text::itemText)
                .toList();
        if (!lore.isEmpty()) {
            meta.lore(lore);
        }
        meta.getPersistentDataContainer().set(slayerKey, PersistentDataType.BYTE, (byte) 1);
        sword.setItemMeta(meta);
        // Set back, since the stack handed out may be a copy rather than the slot itself.
        player.getInventory().setItemInMainHand(sword);
        return true;
    }

    /** True for a stack carrying the plug-in's slayer tag; the name can be copied, the tag cannot. */
    public boolean isSlayerWeapon(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        Byte tag = item.getItemMeta().getPersistentDataContainer().get(slayerKey, PersistentDataType.BYTE);
        return tag != null && tag == 1;
    }
}
