/*
 * Console lines typed at a server started in a fresh folder before each test check the plugin's
 * defaults, its reload, its module lifecycle, its language choice and its tab completion,
 * asserting on the printed text. Some tests overwrite files under plugins/PelteRio and then call
 * reload or restart, so the plugin reads the new contents. Players are created with join, given
 * nodes with perm, and their commands are run with the as prefix.
 */
package com.pelterio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.module.Module;
import com.pelterio.modules.end.EndModule;
import com.pelterio.modules.gateway.GatewayModule;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class PelteRioPluginTest extends ServerTest {

    @Test
    void startWritesTheDefaultsAndStatusListsEveryModule() {
        // Each default file must exist once the plugin is enabled, and the file name is the
        // assertion message, so a failure names the missing file.
        for (String file : List.of("config.yml", "lang/messages_en.yml", "lang/messages_nl.yml", "worlds.yml",
                "resets.yml", "end.yml", "dragon.yml", "gateway.yml")) {
            assertTrue(Files.isRegularFile(folder.resolve("plugins/PelteRio/" + file)), file);
        }
        String status = run("pelterio status");
        assertTrue(status.contains("PelteRio 1.0.0"), status);
        // With the default config, four modules report on and gateway reports off.
        for (String module : List.of("worlds", "resets", "end", "dragon")) {
            assertTrue(status.contains(module + ": on"), status);
        }
        assertTrue(status.contains("gateway: off"), status);
    }

    @Test
    void reloadReadsChangedMessagesAndNeedsTheAdminNode() throws IOException {
        // The English file is cut down to one key, and the reload reply shows that key's new text,
        // so reload re-reads the language files instead of keeping the old text.
        write("plugins/PelteRio/lang/messages_en.yml", "core:\n  reloaded: Fresh words\n");
        assertTrue(run("pelterio reload").contains("Fresh words"));

        run("join bob");
        String refused = run("as bob pelterio reload");
        assertTrue(refused.contains("You do not have permission"), refused);
        // A player without the admin node is refused the command and is not offered its
        // subcommands in completion either.
        assertFalse(run("complete bob pelterio ").contains("status"));
    }

    @Test
    void aModuleEnabledAndDisabledAgainLeavesNoListenerBehind() throws Exception {
        // Gateway is off by default, so it is switched on in both config.yml and gateway.yml, and
        // the restart lets enable see both files.
        write("plugins/PelteRio/config.yml", "modules:\n  gateway:\n    enabled: true\n");
        write("plugins/PelteRio/gateway.yml", "enabled: true\n");
        restart();
        tick(1);
        run("join alice");
        run("gateway give alice 2");
        run("gateway unlock alice");
        // Fresh module instances are enabled and then disabled against the running plugin; any
        // listener left registered would answer too and print a second reply.
        for (Module module : List.of(new EndModule(), new GatewayModule())) {
            module.enable(plugin);
            module.disable();
        }
        // Only the running modules' listeners answer: one portal reply, one End boss bar.
        String click = run("click alice 0 63 0 up");
        assertTrue(click.contains("Portal opened") && !click.contains("cannot be placed"), click);
        String bar = run("tp alice world_the_end 0 64 0");
        // The first and last index are equal only when "boss bar" is printed at most once.
        assertTrue(bar.indexOf("boss bar") == bar.lastIndexOf("boss bar"), bar);
    }

    @Test
    void languageFollowsPermissionThenClientLocaleAndFallsBackToTheDefault() throws IOException {
        // jan has a Dutch client, piet has a default client but the Dutch node, and anna has a
        // German client while German is not loaded, so anna gets English.
        run("join jan nl_NL");
        run("join piet");
        run("perm piet pelterio.lang.nl");
        run("join anna de_DE");
        assertTrue(run("as jan world").contains("Je hebt geen toestemming"));
        assertTrue(run("as piet world").contains("Je hebt geen toestemming"));
        assertTrue(run("as anna world").contains("You do not have permission"));
        // The console has no locale, so the default language is used.
        assertTrue(run("world nope").contains("/world list"), "the console gets the default language");

        // A loaded language without the key falls back to the default language's text.
        write("plugins/PelteRio/config.yml", "languages: [en, nl, de]\n");
        run("pelterio reload");
        assertTrue(run("as anna world").contains("You do not have permission"));
    }

    @Test
    void tabCompletionOfTheCoreAndWorldCommands() {
        assertTrue(run("complete console pelterio re").contains("reload"));
        String sub = run("complete console world ");
        assertTrue(sub.contains("create") && sub.contains("setspawn"), sub);
        // After a world name the completion offers environments, and after an environment it
        // offers world types.
        assertTrue(run("complete console world create mining ").contains("THE_END"));
        assertTrue(run("complete console world create mining NORMAL ").contains("LARGE_BIOMES"));
        assertTrue(run("complete console world unload ").contains("world_nether"));
    }
}
