/*
 * Checks join messages configured as MiniMessage text with {player} filled in and sent to both the
 * player and the console. The first-join text appears once per player and the normal text
 * afterwards, and this is remembered across a restart. Also checks that a portal into a Nether or
 * End switched off in config leaves the player where they were, with a message.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinDimensionTest {
    /**
     * The expected outputs show the tags stripped and every {player} replaced, not only the first.
     */
    private static final Map<String, Object> TEXTS = Map.of("join-messages.first-join", "<red>Hi {player}</red>",
            "join-messages.join", "{player} is <bold>back</bold>, {player}!");

    @Test
    void firstJoinThenReturningTextRenderedFromMiniMessage(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir, TEXTS)) {
            assertEquals("[Alice] Hi Alice\n[Console] Hi Alice\n", s.run("join Alice"));
            String out = s.run("quit Alice", "join Alice");
            assertTrue(out.endsWith("[Alice] Alice is back, Alice!\n[Console] Alice is back, Alice!\n"), out);
        }
        // Without overrides, the second StandIn keeps the texts the first one saved in config.yml.
        // Alice counts as returning, while Bob, new, gets the first-join text.
        try (StandIn s = new StandIn(dir)) {
            String out = s.run("join Alice", "join Bob");
            assertTrue(out.contains("[Console] Alice is back, Alice!\n"), out);
            assertTrue(out.contains("[Console] Hi Bob\n"), out);
        }
    }

    @Test
    void closedDimensionTurnsPlayerBackOpenOneLetsThrough(@TempDir Path dir) throws Exception {
        String closed = "has been deactivated by the server administrator.";
        try (StandIn s = new StandIn(dir, Map.of("dimensions.allow-nether", false))) {
            // The refused portal leaves Alice at 5, 64, 5, and the End still works with only the
            // Nether closed.
            String out = s.run("join Alice", "Alice move 5 64 5", "Alice portal world_nether", "Alice where");
            assertTrue(out.contains("[Alice] This dimension (Nether) " + closed + "\nAlice is in world at 5.0, 64.0, 5.0"), out);
            out = s.run("Alice portal world_the_end", "Alice where", "Alice portal world", "Alice where");
            assertTrue(out.startsWith("Alice is in world_the_end at 0.5, 50.0, 0.5\nAlice is in world at"), out);
        }
        // Overrides are written over the existing config.yml, so allow-nether has to be set back
        // to true here.
        try (StandIn s = new StandIn(dir, Map.of("dimensions.allow-nether", true, "dimensions.allow-end", false))) {
            String out = s.run("join Alice", "Alice portal world_the_end", "Alice where", "Alice portal world_nether", "Alice where");
            assertTrue(out.contains("[Alice] This dimension (End) " + closed + "\nAlice is in world at"), out);
            assertTrue(out.endsWith("Alice is in world_nether at 0.5, 32.0, 0.5\n"), out);
        }
    }
}
