/*
 * Holds one set of rewards read from a config section and hands them to a player. parse builds the
 * bundle and skips any item entry that is neither a map nor a string, or that ItemSpec rejects.
 * The compact constructor copies the lists and floors xp and levels at zero. grant gives items,
 * experience and messages, then runs console commands; runCommandsFor runs only the commands. Both
 * first build a token map that adds the player's name under "player".
 */
package com.pelterio.reward;

import com.pelterio.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public record RewardBundle(
		List<ItemSpec> items, int xp, int levels,
		List<String> commands, List<String> messages
) {

	public static final RewardBundle EMPTY = new RewardBundle(List.of(), 0, 0, List.of(), List.of());

	public RewardBundle {
		items = items == null ? List.of() : List.copyOf(items);
		commands = commands == null ? List.of() : List.copyOf(commands);
		messages = messages == null ? List.of() : List.copyOf(messages);
		// Negative values from config become 0, so -5 xp is skipped by grant's check for xp
		// greater than zero.
		xp = Math.max(0, xp);
		levels = Math.max(0, levels);
	}

	public static RewardBundle parse(ConfigurationSection section) {
		if (section == null) {
			return EMPTY;
		}
		List<ItemSpec> items = new ArrayList<>();
		for (Object entry : section.getList("items", List.of())) {
			// Map entries and string names each have their own ItemSpec parser; a null result is
			// dropped.
			ItemSpec spec = entry instanceof Map<?, ?> map
					? ItemSpec.parse(map)
					: entry instanceof String name ? ItemSpec.parse(name) : null;
			if (spec != null) {
				items.add(spec);
			}
		}
		return new RewardBundle(
				items,
				section.getInt("xp", 0),
				section.getInt("levels", 0),
				section.getStringList("commands"),
				section.getStringList("messages"));
	}

	public boolean isEmpty() {
		return items.isEmpty() && xp == 0 && levels == 0 && commands.isEmpty() && messages.isEmpty();
	}

	public void grant(Player player, Map<String, String> placeholders) {
		if (player == null) {
			return;
		}
		Map<String, String> tokens = withPlayer(placeholders, player.getName());
		for (ItemSpec spec : items) {
			// addItem returns the stacks that did not fit, and each is dropped at the player's
			// location.
			player.getInventory().addItem(spec.create()).values()
					.forEach(overflow -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
		}
		if (xp > 0) {
			player.giveExp(xp);
		}
		if (levels > 0) {
			player.giveExpLevels(levels);
		}
		for (String line : messages) {
			player.sendMessage(Text.component(Text.replace(line, tokens)));
		}
		runCommands(tokens, player.getName());
	}

	/** Runs only the command actions for the named player. */
	public void runCommandsFor(String playerName, Map<String, String> placeholders) {
		if (playerName == null || playerName.isBlank()) {
			return;
		}
		runCommands(withPlayer(placeholders, playerName), playerName);
	}

	private void runCommands(Map<String, String> tokens, String playerName) {
		for (String command : commands) {
			if (command == null || command.isBlank()) {
				continue;
			}
			// After token replacement, any literal "%player%" left in the command is also replaced
			// by the name.
			String resolved = Text.replace(command.trim(), tokens).replace("%player%", playerName);
			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
		}
	}

	private static Map<String, String> withPlayer(Map<String, String> placeholders, String playerName) {
		Map<String, String> tokens = new LinkedHashMap<>();
		if (placeholders != null) {
			tokens.putAll(placeholders);
		}
		// This is put after putAll, so a caller-supplied "player" entry is overwritten.
		tokens.put("player", playerName);
		return tokens;
	}

	/** Item stacks for previewing this bundle, each at its maximum amount. */
	public List<ItemStack> previewItems() {
		// Uses maxAmount rather than the amount create() yields in grant.
		return items.stream().map(spec -> spec.create(spec.maxAmount())).toList();
	}
}
