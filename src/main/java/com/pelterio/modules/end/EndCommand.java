package com.pelterio.modules.end;

import com.pelterio.PelteRioPlugin;
import com.pelterio.command.AbstractCommand;
import com.pelterio.command.CommandException;
import com.pelterio.modules.worlds.WorldManagerService;
import com.pelterio.safety.PathVerdict;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * {@code /end} — the End's status, a previewed and confirmed manual reset, and reload.
 */
public final class EndCommand extends AbstractCommand {

    public static final String PERMISSION = "pelterio.end";

    private static final List<String> SUBCOMMANDS = List.of("status", "reset", "reload");

    private final EndService end;
    private final EndListener listener;
    private final WorldManagerService worlds;

    public EndCommand(PelteRioPlugin plugin, EndService end, EndListener listener) {
        super(plugin);
        this.end = end;
        this.listener = listener;
        // EndModule refuses to enable without the worlds module, so the service is always there.
        this.worlds = plugin.services().get(WorldManagerService.class).orElseThrow();
    }

    @Override
    protected void run(CommandSender sender, String[] args) throws CommandException {
        // Checked first, so a sender without the permission never sees the usage either.
        requirePermission(sender, PERMISSION);
        // Flags are read from the raw args by reset; only the positional words choose the
        // subcommand.
        String[] positional = withoutFlags(args);
        if (positional.length == 0) {
            plugin.messages().sendList(sender, "end.usage", Map.of());
            return;
        }
        // Locale.ROOT keeps case folding independent of the server locale.
        switch (positional[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "reset" -> reset(sender, args);
            case "reload" -> {
                // Reloads the whole plugin, so edited end.* messages are picked up too.
                plugin.reloadEverything();
                plugin.messages().send(sender, "end.reloaded", Map.of());
            }
            default -> plugin.messages().sendList(sender, "end.usage", Map.of());
        }
    }

    private void status(CommandSender sender) {
        EndConfig config = end.config();
        long seconds = end.secondsUntilReset();
        Instant last = end.state().lastCompletedAt();
        String outer = end.state().currentOuterWorld();
        plugin.messages().sendList(sender, "end.status", Map.of(
                "world", config.worldName(),
                "enabled", yesNo(sender, config.enabled()),
                "resets", yesNo(sender, end.canReset()),
                "next", listener.nextResetDisplay(),
                "countdown", seconds < 0 ? "-" : plugin.formatDuration(sender, seconds),
                // The unlock moment only while it still seals the End; otherwise a plain "no".
                "locked", end.isLockedNow() ? config.unlockAtDisplay() : plugin.messages().text(sender, "common.no"),
                "running", yesNo(sender, end.isResetInProgress()),
                "last", last == null ? "-" : end.formatInstant(last),
                "outer", outer == null ? "-" : outer));
    }

    private void reset(CommandSender sender, String[] args) {
        String worldName = end.config().worldName();
        // --dry-run wins over --confirm, so a preview can never delete anything by accident.
        if (hasFlag(args, DRY_RUN_FLAG) || !hasFlag(args, CONFIRM_FLAG)) {
            preview(sender, worldName);
            if (!hasFlag(args, DRY_RUN_FLAG)) {
                plugin.messages().send(sender, "end.confirm-required", Map.of("world", worldName));
            }
            return;
        }
        // onComplete runs on success and on failure alike; the service broadcasts which it was.
        EndService.Outcome outcome = end.forceNow(() -> plugin.messages().send(sender, "end.reset-manual-done",
                Map.of("world", worldName)));
        // No default branch: a new Outcome constant fails to compile until it gets a message key.
        String key = switch (outcome) {
            case STARTED -> "end.reset-manual-started";
            case DISABLED -> "end.reset-disabled";
            case ALREADY_RUNNING -> "end.reset-already-running";
            case NOT_RESETTABLE -> "end.reset-not-resettable";
            case REFUSED -> "end.reset-refused";
        };
        plugin.messages().send(sender, key, Map.of("world", worldName));
    }

    private void preview(CommandSender sender, String worldName) {
        // Ignores whether the End is loaded: a reset unloads it before deleting.
        PathVerdict verdict = worlds.inspectDeletable(worldName);
        if (verdict.allowed()) {
            plugin.messages().send(sender, "end.reset-preview",
                    Map.of("world", worldName, "folder", verdict.folder().toString()));
        } else {
            plugin.messages().send(sender, "end.reset-preview-refused", Map.of(
                    "world", worldName,
                    "reason", plugin.messages().text(sender, verdict.messageKey())));
        }
    }

    private String yesNo(CommandSender sender, boolean value) {
        return plugin.messages().text(sender, value ? "common.yes" : "common.no");
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Without the permission the command offers no completions, in line with run.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return SUBCOMMANDS;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("reset")) {
            return List.of(DRY_RUN_FLAG, CONFIRM_FLAG);
        }
        return List.of();
    }
}
