// Stand-in for the Paper server: the console verbs that play the part of players and the world.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One line each; a line that is no verb is a command typed at the console. Every verb prints a
 * short confirmation or its result; a line that cannot run prints why.
 */
public final class Verbs {

    private static final String USAGE = """
            join <player> [locale] [op]
            quit <player>
            op <player>
            perm <player> <node>
            as <player> <command line>
            complete <player|console> <command line>
            tp <player> <world> [x y z] [cause]
            give <player> <material> [amount]
            click <player> <x> <y> <z> <face> [offhand]
            break <player> <x> <y> <z>
            setblock <world> <x> <y> <z> <material>
            block <world> <x> <y> <z>
            explode <world> <x> <y> <z> <tnt|dragon|block>
            hit <player> <damage> [arrow] [part]
            inspect <player>
            entities <world>
            """;

    private final Server server;
    private final String[] words;
    /** The line without leading blanks; a trailing space matters to completion. */
    private final String text;

    private Verbs(Server server, String text) {
        this.server = server;
        this.text = text;
        this.words = text.strip().split("\\s+");
    }

    public static boolean isVerb(String word) {
        String verb = word.toLowerCase(Locale.ROOT);
        return verb.equals("stop") || USAGE.lines().anyMatch(usage -> usage.startsWith(verb + " "));
    }

    public static void run(Server server, String line) {
        Verbs verbs = new Verbs(server, line.stripLeading());
        if (verbs.text.isBlank()) {
            return;
        }
        if (!isVerb(verbs.words[0])) {
            server.dispatchCommand(server.getConsoleSender(), verbs.text);
            return;
        }
        try {
            verbs.run();
        } catch (IllegalArgumentException e) {
            // Our own refusals (bad usage, unknown names) and bad numbers: the message says why.
            Out.println(e instanceof NumberFormatException
                    ? "Not a number: " + e.getMessage().replace("For input string: ", "") : e.getMessage());
        }
    }

    private void run() {
        Player player = null;
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join();
            case "quit" -> {
                server.quit(player = player(1));
                Out.println(player.getName() + " left the game");
            }
            case "op" -> {
                (player = player(1)).setOp(true);
                Out.println("Made " + player.getName() + " a server operator");
            }
            case "perm" -> {
                (player = player(1)).grantPermission(word(2));
                Out.println("Granted " + words[2] + " to " + player.getName());
            }
            case "as" -> server.dispatchCommand(player(1), rest(2));
            case "complete" -> complete();
            case "tp" -> teleport();
            case "give" -> {
                player = player(1);
                Material material = material(word(2));
                int amount = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                for (ItemStack left : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), left);
                }
                Out.println("Gave " + amount + " " + material + " to " + player.getName());
            }
            case "click" -> click();
            case "break" -> breakBlock();
            case "setblock" -> {
                Block block = block(world(1), 2);
                block.setType(material(word(5)));
                Out.println("Set " + place(block) + " to " + block.getType());
            }
            case "block" -> Out.println(block(world(1), 2).getType().name());
            case "explode" -> explode();
            case "hit" -> hit();
            case "inspect" -> inspect();
            case "entities" -> entities();
            default -> {
                server.stop();
                Out.println("Server stopped");
            }
        }
    }

    // ---- reading the line

    private String word(int index) {
        if (index >= words.length) {
            String verb = words[0].toLowerCase(Locale.ROOT) + " ";
            throw new IllegalArgumentException("Usage: " + USAGE.lines().filter(usage -> usage.startsWith(verb))
                    .findFirst().orElse(verb));
        }
        return words[index];
    }

    /** The line from word {@code index} on, its spacing kept. */
    private String rest(int index) {
        word(index);
        String remaining = text;
        for (int i = 0; i < index; i++) {
            remaining = remaining.substring(remaining.indexOf(words[i]) + words[i].length()).stripLeading();
        }
        return remaining;
    }

    private Player player(int index) {
        Player player = server.getPlayerExact(word(index));
        if (player == null) {
            throw new IllegalArgumentException("No player " + words[index] + " online");
        }
        return player;
    }

    private World world(int index) {
        World world = server.getWorld(word(index));
        if (world == null) {
            throw new IllegalArgumentException("No world " + words[index] + " loaded");
        }
        return world;
    }

    /** The block at the x, y and z from word {@code index} on. */
    private Block block(World world, int index) {
        return world.getBlockAt(Integer.parseInt(word(index)), Integer.parseInt(word(index + 1)),
                Integer.parseInt(word(index + 2)));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String name) {
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " " + name + ", not one of "
                + List.of(type.getEnumConstants()));
    }

    private static String place(Block block) {
        return block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    // ---- players

    private void join() {
        Locale locale = Locale.US;
        boolean op = false;
        for (int i = 2; i < words.length; i++) {
            if (words[i].equalsIgnoreCase("op")) {
                op = true;
            } else {
                locale = Locale.forLanguageTag(words[i].replace('_', '-'));
            }
        }
        if (server.getPlayerExact(word(1)) != null) {
            throw new IllegalArgumentException(words[1] + " is already online");
        }
        Out.println(server.join(words[1], locale, op).getName() + " joined the game");
    }

    private void complete() {
        CommandSender sender = word(1).equalsIgnoreCase("console") ? server.getConsoleSender() : player(1);
        String[] parts = rest(2).split(" ", -1);
        PluginCommand command = server.getPluginCommand(parts[0]);
        List<String> offered = List.of();
        if (parts.length == 1) {
            // Still typing the command's name: the server offers command names.
            offered = server.getCommandNames().stream()
                    .filter(name -> name.startsWith(parts[0].toLowerCase(Locale.ROOT))).sorted().toList();
        } else if (command != null) {
            // Blank words from double spaces are dropped; the last stays, being typed.
            List<String> args = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].isEmpty() || i == parts.length - 1) {
                    args.add(parts[i]);
                }
            }
            offered = command.tabComplete(sender, parts[0], args.toArray(String[]::new));
        }
        Out.println("completions: " + (offered.isEmpty() ? "(none)" : String.join(", ", offered)));
    }

    private void teleport() {
        Player player = player(1);
        World world = world(2);
        boolean at = words.length >= 6;
        Location spawn = world.getSpawnLocation();
        Location to = at
                ? new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        Double.parseDouble(words[5]))
                : new Location(world, spawn.getX(), world.getHighestBlockYAt(spawn.getBlockX(), spawn.getBlockZ()) + 1,
                        spawn.getZ());
        int next = at ? 6 : 3;
        TeleportCause cause = next < words.length ? constant(TeleportCause.class, words[next]) : TeleportCause.PLUGIN;
        Out.println(player.teleport(to, cause) ? "Teleported " + player.getName() + " to " + player.getLocation()
                : "Teleport of " + player.getName() + " was cancelled");
    }

    // ---- blocks

    private void click() {
        Player player = player(1);
        Block clicked = block(player.getWorld(), 2);
        BlockFace face = constant(BlockFace.class, word(5));
        EquipmentSlot hand = words.length > 6 && words[6].equalsIgnoreCase("offhand")
                ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
        ItemStack held = held(player, hand);
        ItemStack item = held.getType().isAir() ? null : held;
        PlayerInteractEvent interact =
                new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, clicked, face, hand);
        call(interact);
        String clickedText = player.getName() + " clicked " + place(clicked) + " " + face;
        if (interact.isCancelled() || interact.useItemInHand() == Event.Result.DENY
                || item == null || !item.getType().isBlock()) {
            Out.println(clickedText + (interact.isCancelled() ? " (cancelled)" : ""));
            return;
        }
        Block target = clicked.isReplaceable() ? clicked : clicked.getRelative(face);
        // Only replaceability is checked here; a server would also refuse to place a solid block
        // where a player or other entity stands.
        if (!target.isReplaceable()) {
            Out.println(clickedText + "; nothing placed, " + place(target) + " is taken");
            return;
        }
        // As on a server, the block is in place while BlockPlaceEvent runs, and put back if the
        // event is cancelled.
        BlockData before = target.getBlockData();
        target.setType(item.getType());
        BlockPlaceEvent placed = new BlockPlaceEvent(target, item, player);
        call(placed);
        if (placed.isCancelled()) {
            target.setBlockData(before, false);
            Out.println(clickedText + "; placing " + item.getType() + " was cancelled");
            return;
        }
        ItemStack now = held(player, hand);
        // The stack loses one item whatever the player's game mode; on a server a player in
        // creative mode keeps it.
        if (now.isSimilar(item)) {
            now.setAmount(now.getAmount() - 1);
            if (hand == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(now);
            } else {
                player.getInventory().setItemInOffHand(now);
            }
        }
        Out.println(clickedText + "; placed " + item.getType() + " at " + place(target));
    }

    private static ItemStack held(Player player, EquipmentSlot hand) {
        return hand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
    }

    private void breakBlock() {
        Player player = player(1);
        Block block = block(player.getWorld(), 2);
        Material was = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        if (!event.isCancelled()) {
            // A server also drops the block's items when a survival player breaks it and the event
            // allows drops; this verb only turns the block to air, and only when the event is not
            // cancelled.
            block.setType(Material.AIR);
        }
        Out.println(player.getName() + (event.isCancelled() ? " could not break " : " broke ") + was + " at "
                + place(block) + (event.isCancelled() ? " (cancelled)" : ""));
    }

    /** The non-air blocks within 2 of the centre go into the event; those left in its list become air. */
    private void explode() {
        World world = world(1);
        Block center = block(world, 2);
        List<Block> blocks = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Block block = world.getBlockAt(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // A server picks exploded blocks by casting rays against blast resistance and
                    // drops some of them as items; this verb takes every non-air block whose
                    // squared distance from the centre is at most 4, so an offset of 1, 1, 1 (sum
                    // 3) is taken and 2, 1, 0 (sum 5) is not, and turns the kept ones to air
                    // without drops.
                    if (dx * dx + dy * dy + dz * dz <= 4 && !block.getType().isAir()) {
                        blocks.add(block);
                    }
                }
            }
        }
        Location at = center.getLocation();
        Event event = switch (word(5).toLowerCase(Locale.ROOT)) {
            case "tnt" -> new EntityExplodeEvent(world.addEntity(new TNTPrimed(at)), blocks);
            case "dragon" -> new EntityExplodeEvent(dragon(world), blocks);
            case "block" -> new BlockExplodeEvent(center, blocks);
            default -> throw new IllegalArgumentException("Explode what: tnt, dragon or block?");
        };
        call(event);
        if (event instanceof EntityExplodeEvent exploded && exploded.getEntity() instanceof TNTPrimed tnt) {
            tnt.remove();
        }
        if (((Cancellable) event).isCancelled()) {
            blocks.clear();
        }
        blocks.forEach(block -> block.setType(Material.AIR));
        Out.println("Explosion at " + place(center) + (((Cancellable) event).isCancelled() ? " cancelled"
                : " destroyed " + blocks.size() + " blocks"));
    }

    // ---- the dragon

    private static EnderDragon dragon(World world) {
        for (EnderDragon dragon : world.getEntitiesByClass(EnderDragon.class)) {
            return dragon;
        }
        throw new IllegalArgumentException("No dragon in " + world.getName());
    }

    /** A hit, on the dragon or its head, by the player or an arrow they shot. */
    private void hit() {
        Player player = player(1);
        double damage = Double.parseDouble(word(2));
        List<String> options = List.of(words).subList(3, words.length);
        boolean arrow = options.contains("arrow");
        boolean part = options.contains("part");
        EnderDragon dragon = dragon(player.getWorld());
        Entity target = part ? dragon.getParts().iterator().next() : dragon;
        Entity damager = player;
        if (arrow) {
            Arrow shot = player.getWorld().addEntity(new Arrow(player.getLocation()));
            shot.setShooter(player);
            damager = shot;
        }
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, target, damage);
        call(event);
        if (arrow) {
            damager.remove();
        }
        String what = player.getName() + (arrow ? "'s arrow" : "") + " hit the dragon" + (part ? "'s " + target : "");
        if (event.isCancelled()) {
            Out.println(what + " (cancelled)");
            return;
        }
        // A handler may have killed the dragon already (setHealth(0)).
        if (!dragon.isDead()) {
            double max = dragon.getAttribute(Attribute.MAX_HEALTH).getValue();
            // A server cuts damage to the dragon's body parts other than the head; here the
            // event's final damage comes off the health unchanged, clamped to between 0 and the
            // maximum, e.g. 40 damage at 30 health gives 0.
            dragon.setHealth(Math.min(max, Math.max(0, dragon.getHealth() - event.getDamage())));
        }
        Out.println(what + " for " + event.getDamage()
                + (dragon.isDead() ? "; the dragon died" : "; health " + dragon.getHealth()));
    }

    // ---- reports

    private void inspect() {
        Player player = player(1);
        PlayerInventory inventory = player.getInventory();
        StringJoiner contents = new StringJoiner("; ");
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack != null) {
                contents.add(describe(stack));
            }
        }
        StringJoiner bars = new StringJoiner("; ");
        for (BossBar bar : player.activeBossBars()) {
            bars.add(Out.plain(bar.name()) + " " + String.format(Locale.ROOT, "%.2f", bar.progress()));
        }
        Out.println(player.getName() + " in " + player.getLocation() + (player.isOp() ? ", op" : "")
                + ", locale " + player.locale()
                + "\n  main hand: " + describe(inventory.getItemInMainHand())
                + "\n  off hand: " + describe(inventory.getItemInOffHand())
                + "\n  inventory: " + (contents.length() == 0 ? "empty" : contents)
                + "\n  experience: " + player.getTotalExperience() + " points, level " + player.getLevel()
                + "\n  boss bars: " + (bars.length() == 0 ? "none" : bars));
    }

    /** Amount, type, then name, lore and tags where present. */
    private static String describe(ItemStack stack) {
        if (stack.getType().isAir()) {
            return "empty";
        }
        StringBuilder text = new StringBuilder(stack.getAmount() + " " + stack.getType());
        ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(Out.plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            StringJoiner lore = new StringJoiner(" / ", " lore [", "]");
            meta.lore().forEach(line -> lore.add(Out.plain(line)));
            text.append(lore);
        }
        if (meta != null && !meta.getPersistentDataContainer().getKeys().isEmpty()) {
            text.append(" tags ").append(meta.getPersistentDataContainer());
        }
        return text.toString();
    }

    private void entities() {
        World world = world(1);
        List<Entity> entities = world.getEntities();
        Out.println(entities.size() + " entities in " + world.getName());
        for (Entity entity : entities) {
            StringBuilder text = new StringBuilder("  ").append(entity.getClass().getSimpleName());
            if (entity instanceof Player player) {
                text.append(' ').append(player.getName());
            }
            text.append(" at ").append(entity.getLocation());
            if (entity instanceof TextDisplay display) {
                text.append(" text \"").append(Out.plain(display.text()).replace("\n", " | ")).append('"');
            }
            if (entity instanceof Item item) {
                text.append(' ').append(describe(item.getItemStack()));
            }
            if (entity.customName() != null) {
                text.append(" named \"").append(Out.plain(entity.customName())).append('"');
            }
            if (entity instanceof EnderDragon dragon) {
                text.append(" health ").append(dragon.getHealth()).append('/')
                        .append(dragon.getAttribute(Attribute.MAX_HEALTH).getValue());
            }
            Out.println(text.toString());
        }
    }
}
