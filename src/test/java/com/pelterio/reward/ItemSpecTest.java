/*
 * Checks how ItemSpec parses its short string form and its map form into an item to hand out, and
 * that an unknown material or amount yields null instead of a spec.
 */
package com.pelterio.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.util.Text;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ItemSpecTest {

	@Test
	void theShortFormTakesAnAmountOrARange() {
		ItemSpec single = ItemSpec.parse("diamond");
		assertEquals(Material.DIAMOND, single.material());
		assertEquals(1, single.create().getAmount());

		ItemSpec range = ItemSpec.parse("DIAMOND 2-4");
		assertEquals(4, range.maxAmount());
		// Fifty calls check only the bounds: each amount must lie within 2 to 4.
		for (int i = 0; i < 50; i++) {
			int amount = range.create().getAmount();
			assertTrue(amount >= 2 && amount <= 4, "amount " + amount);
		}
	}

	@Test
	void theMapFormTakesARangeANameAndLore() {
		ItemSpec spec = ItemSpec.parse(Map.of("material", "DIAMOND", "amount", "1-3",
				"name", "<gold>Prize", "lore", List.of("<gray>Won")));
		// Passing maxAmount, 3 for the range 1-3, fixes the amount so the assertion does not
		// depend on chance.
		ItemStack item = spec.create(spec.maxAmount());
		assertEquals(3, item.getAmount());
		assertEquals(Text.itemText("<gold>Prize"), item.getItemMeta().displayName());
		assertEquals(List.of(Text.itemText("<gray>Won")), item.getItemMeta().lore());
	}

	@Test
	void anUnknownMaterialOrAmountGivesNoSpec() {
		assertNull(ItemSpec.parse("NO_SUCH_THING 2"));
		assertNull(ItemSpec.parse(Map.of("amount", 2)));
		assertNull(ItemSpec.parse(Map.of("material", "DIAMOND", "amount", "lots")));
	}
}
