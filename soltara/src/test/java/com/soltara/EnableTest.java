/*
 * Checks that enabling the plugin writes its config.yml and attaches an executor to every name in
 * COMMANDS. It also checks that a command switched off in config answers with a refusal instead of
 * running.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnableTest {
    /**
     * These are the names the first test expects the plugin to register; a command not listed here
     * is not checked.
     */
    private static final List<String> COMMANDS = List.of("sethome", "home", "delhome", "homeadmin", "tpa", "tpahere",
            "tpaccept", "tpdeny", "msg", "reply", "rtp", "pw", "pwadmin", "afk", "inv");

    @Test
    void enableWritesConfigAndRegistersEveryCommand(@TempDir Path dir) throws Exception {
        try (StandIn standIn = new StandIn(dir)) {
            assertTrue(Files.exists(dir.resolve("plugins/SoltaRa/config.yml")));
            for (String name : COMMANDS) {
                assertNotNull(standIn.server.getCommand(name).getExecutor(), name);
            }
        }
    }

    @Test
    void aCommandTurnedOffInConfigAnswersThatItIsDisabled(@TempDir Path dir) throws Exception {
        // Setting commands.afk to false keeps /afk answering, but with the disabled message, so no
        // AFK announcement appears.
        try (StandIn standIn = new StandIn(dir, Map.of("commands.afk", false))) {
            String out = standIn.run("join Alice", "Alice /afk");
            assertTrue(out.contains("[Alice] This command is disabled."), out);
            assertEquals(-1, out.indexOf("is now AFK"), out);
        }
    }
}
