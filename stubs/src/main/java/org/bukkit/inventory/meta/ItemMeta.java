// Stand-in for the Paper API: an item's name, lore and tags.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * Paper's ItemMeta is an interface whose instances come from the server; this stub is a plain
 * class that new can construct.
 */
public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The lore lines, or null when there are none. */
    public List<Component> lore() {
        return lore;
    }

    public void lore(List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines);
    }

    public boolean hasLore() {
        return lore != null;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        data.copyTo(copy.data, true);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta o && Objects.equals(o.displayName, displayName)
                && Objects.equals(o.lore, lore) && o.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }
}
