/*
 * Runs the worldreset command by sending its first positional argument to a subcommand that reads
 * from or acts on the shared WorldResetService. The status, info and dryrun subcommands turn plan,
 * schedule and state data into message keys, and reload re-reads the plans. The now subcommand
 * forces a reset only when the raw arguments carry the confirm flag; otherwise it prints the dry
 * run and asks for confirmation. Dry-run output arrives as pipe-separated text lines, which
 * printDryRun decodes into one message per kind, and tab completion follows the same argument
 * positions.
 */
package com.pelterio.modules.reset;

import com.pelterio.PelteRioPlugin;
import com.pelterio.command.AbstractCommand;
import com.pelterio.command.CommandException;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * {@code /worldreset} — inspect schedules, preview resets and (deliberately)
 * trigger one by hand.
 */
public final class ResetCommand extends AbstractCommand {

    /**
     * Checked before any subcommand runs and before completions are offered; ResetListener also
     * reads it to let holders enter locked worlds.
     */
    public static final String PERMISSION = "pelterio.reset";

    /**
     * Returned unfiltered for the first argument; "dry-run" is accepted by run but not listed
     * here.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("status", "info", "dryrun", "now", "reload");

    private final WorldResetService resets;

    public ResetCommand(PelteRioPlugin plugin, WorldResetService resets) {
        super(plugin);
        this.resets = resets;
    }

    @Override
    protected void run(CommandSender sender, String[] args) throws CommandException {
        requirePermission(sender, PERMISSION);
        // The untouched args still go to now, because that is where the confirm flag is searched
        // for.
        String[] positional = withoutFlags(args);
        if (positional.length == 0) {
            plugin.messages().sendList(sender, "reset.usage", Map.of());
            return;
        }

        // Matching uses the root locale, so "STATUS" reaches the status branch; any unknown word
        // shows the usage list.
        switch (positional[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "info" -> info(sender, positional);
            case "dryrun", "dry-run" -> dryRun(sender, positional);
            case "now" -> now(sender, positional, args);
            case "reload" -> {
                // The reported count is read after load, so it reflects the newly read plans.
                resets.load();
                plugin.messages().send(sender, "reset.reloaded",
                        Map.of("count", Integer.toString(resets.plans().size())));
            }
            default -> plugin.messages().sendList(sender, "reset.usage", Map.of());
        }
    }

    private void status(CommandSender sender) {
        List<ResetPlan> plans = resets.plans();
        plugin.messages().send(sender, "reset.status-header",
                Map.of("count", Integer.toString(plans.size())));
        if (plans.isEmpty()) {
            plugin.messages().send(sender, "reset.status-none");
            return;
        }

        // One instant is captured for the whole listing, so every line's next time and countdown
        // are measured from the same moment.
        Instant now = Instant.now();
        for (ResetPlan plan : plans) {
            plugin.messages().send(sender, "reset.status-line", Map.of(
                    "world", plan.worldName(),
                    "schedule", plan.schedule().describe(),
                    "next", resets.formatInstant(plan, plan.schedule().nextAfter(now).toInstant()),
                    "countdown", plugin.formatDuration(sender,
                            plan.schedule().secondsUntilNext(now))));
        }
    }

    private void info(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("reset.usage-info");
        }
        ResetPlan plan = resets.plan(args[1]);
        if (plan == null) {
            throw new CommandException("reset.no-plan", Map.of("world", args[1]));
        }

        ResetState state = resets.state(plan.worldName());
        Instant now = Instant.now();
        // Absent values show as "-": no template unless the strategy is TEMPLATE, no companions,
        // no completed reset, or no warnings; warning minutes [10, 5, 1] render as "10, 5, 1".
        plugin.messages().sendList(sender, "reset.info", Map.of(
                "world", plan.worldName(),
                "schedule", plan.schedule().describe(),
                "strategy", plan.strategy().name().toLowerCase(Locale.ROOT),
                "template", plan.usesTemplate() ? plan.template() : "-",
                "companions", plan.companions().isEmpty() ? "-"
                        : String.join(", ", plan.companions()),
                "next", resets.formatInstant(plan, plan.schedule().nextAfter(now).toInstant()),
                "countdown", plugin.formatDuration(sender, plan.schedule().secondsUntilNext(now)),
                "last", state.lastCompletedInstant() == null ? "-"
                        : resets.formatInstant(plan, state.lastCompletedInstant()),
                "lock", Integer.toString(plan.lockMinutes()),
                "warnings", plan.warningMinutes().isEmpty() ? "-"
                        : plan.warningMinutes().stream().map(String::valueOf)
                                .reduce((a, b) -> a + ", " + b).orElse("-")));
    }

    private void dryRun(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("reset.usage-dryrun");
        }
        printDryRun(sender, args[1]);
    }

    private void printDryRun(CommandSender sender, String worldName) {
        plugin.messages().send(sender, "reset.dryrun-header", Map.of("world", worldName));
        for (String line : resets.dryRun(worldName)) {
            // The -1 limit keeps trailing empty fields, so fixed indexes such as parts[2] still
            // exist when the last field is empty. Only the part of the first field before its
            // first colon picks the branch: for "delete:world_nether|...", the kind is delete and
            // value() yields "world_nether".
            String[] parts = line.split("\\|", -1);
            switch (parts[0].split(":", 2)[0]) {
                case "no-plan" -> plugin.messages().send(sender, "reset.no-plan",
                        Map.of("world", value(parts[0])));
                case "plan" -> plugin.messages().send(sender, "reset.dryrun-plan", Map.of(
                        "world", value(parts[0]),
                        "schedule", parts[1],
                        "strategy", parts[2].toLowerCase(Locale.ROOT),
                        "next", value(parts[3])));
                case "delete" -> plugin.messages().send(sender, "reset.dryrun-delete", Map.of(
                        "world", value(parts[0]),
                        "folder", parts[1],
                        "size", parts[2],
                        "players", value(parts[3])));
                case "refuse" -> plugin.messages().send(sender, "reset.dryrun-refuse", Map.of(
                        "world", value(parts[0]),
                        "reason", parts[1],
                        "detail", parts[2]));
                case "template" -> plugin.messages().send(sender, "reset.dryrun-template",
                        Map.of("folder", value(parts[0])));
                case "template-refuse" -> plugin.messages().send(sender,
                        "reset.dryrun-template-refuse", Map.of(
                                "reason", parts[1],
                                "detail", parts[2]));
                case "regenerate" -> plugin.messages().send(sender, "reset.dryrun-regenerate",
                        Map.of("seed", value(parts[0])));
                // Unknown kinds go to the server log, so the sender sees nothing for that line.
                default -> plugin.getLogger().warning("Unrecognised dry-run line: " + line);
            }
        }
    }

    private void now(CommandSender sender, String[] positional, String[] rawArgs)
            throws CommandException {
        if (positional.length < 2) {
            throw new CommandException("reset.usage-now");
        }
        String worldName = positional[1];
        // Checked here as well, so an unknown world fails before any dry run is printed.
        if (resets.plan(worldName) == null) {
            throw new CommandException("reset.no-plan", Map.of("world", worldName));
        }

        // Without the flag nothing is reset; the sender gets the same dry run as the dryrun
        // subcommand, plus a prompt.
        if (!hasFlag(rawArgs, CONFIRM_FLAG)) {
            printDryRun(sender, worldName);
            plugin.messages().send(sender, "reset.confirm-required", Map.of("world", worldName));
            return;
        }

        WorldResetService.Outcome outcome = resets.forceNow(worldName, null);
        switch (outcome) {
            case STARTED -> plugin.messages().send(sender, "reset.started-manual",
                    Map.of("world", worldName));
            case NO_PLAN -> plugin.messages().send(sender, "reset.no-plan",
                    Map.of("world", worldName));
            case ALREADY_RUNNING -> plugin.messages().send(sender, "reset.already-running");
            case REFUSED -> plugin.messages().send(sender, "reset.refused",
                    Map.of("world", worldName));
            default -> {
            }
        }
    }

    /**
     * Returns everything after the first colon, or the whole token when there is none:
     * "plan:world" gives "world", and "a:b:c" gives "b:c".
     */
    private static String value(String token) {
        int colon = token.indexOf(':');
        return colon < 0 ? token : token.substring(colon + 1);
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return SUBCOMMANDS;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Only subcommands that take a world name get plan names in the second position; for now,
        // the third position offers only the confirm flag.
        if (args.length == 2 && List.of("info", "dryrun", "dry-run", "now").contains(sub)) {
            return resets.planNames();
        }
        if (args.length == 3 && sub.equals("now")) {
            return List.of(CONFIRM_FLAG);
        }
        return List.of();
    }
}
