package com.pelterio.reward;

import com.pelterio.util.Items;
import com.pelterio.util.Text;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One reward item as configured: a material, an amount or an amount range, and an optional name
 * and lore in MiniMessage.
 */
public record ItemSpec(Material material, int minAmount, int maxAmount, String name, List<String> lore) {

	public ItemSpec {
		lore = lore == null ? List.of() : List.copyOf(lore);
	}

	/**
	 * The map form: {@code material}, {@code amount} (a number or a range such as {@code 1-3}),
	 * {@code name} and {@code lore}.
	 *
	 * @return the spec, or null when the material is unknown or the amount is not a number
	 */
	public static ItemSpec parse(Map<?, ?> map) {
		Object material = map.get("material");
		Object amount = map.get("amount");
		Object name = map.get("name");
		List<String> lore = map.get("lore") instanceof List<?> lines
				? lines.stream().map(String::valueOf).toList()
				: List.of();
		return build(material == null ? null : material.toString(),
				amount == null ? "1" : amount.toString(),
				name == null ? null : name.toString(),
				lore);
	}

	/**
	 * The short form: a material and an optional amount or range, e.g. {@code DIAMOND 1-3}.
	 *
	 * @return the spec, or null when the material is unknown or the amount is not a number
	 */
	public static ItemSpec parse(String line) {
		String[] parts = line.trim().split("\\s+");
		return build(parts[0], parts.length > 1 ? parts[1] : "1", null, List.of());
	}

	private static ItemSpec build(String materialName, String amount, String name, List<String> lore) {
		Material material = Items.material(materialName, null);
		if (material == null) {
			return null;
		}
		// The dash is searched from the second character on, so "-2" is read as a number, not as
		// a range with an empty start.
		String text = amount.trim();
		int dash = text.indexOf('-', 1);
		try {
			int min = Integer.parseInt(dash < 0 ? text : text.substring(0, dash).trim());
			int max = dash < 0 ? min : Integer.parseInt(text.substring(dash + 1).trim());
			// At least one item; a reversed range such as "3-1" is read as "1-3".
			int low = Math.max(1, Math.min(min, max));
			return new ItemSpec(material, low, Math.max(low, Math.max(min, max)), name, lore);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A stack with an amount drawn from the range, both ends included. */
	public ItemStack create() {
		return create(ThreadLocalRandom.current().nextInt(minAmount, maxAmount + 1));
	}

	public ItemStack create(int amount) {
		ItemStack item = new ItemStack(material, amount);
		if (name == null && lore.isEmpty()) {
			return item;
		}
		ItemMeta meta = item.getItemMeta();
		if (meta != null) {
			if (name != null) {
				meta.displayName(Text.itemText(name));
			}
			if (!lore.isEmpty()) {
				meta.lore(lore.stream().map(Text::itemText).toList());
			}
			item.setItemMeta(meta);
		}
		return item;
	}
}
