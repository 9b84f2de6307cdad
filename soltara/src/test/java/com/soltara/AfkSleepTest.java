/*
 * Drives a server through StandIn with scripted console lines and checks the chat it prints about
 * AFK status and sleeping through the night. Each test opens its own StandIn in a fresh temporary
 * folder, so online players and world time start over. run returns only what the lines just given
 * printed, so each assertion looks at one batch.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AfkSleepTest {
    @Test
    void afkIsAnnouncedAndEndsOnLeavingTheBlockOrQuitting(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            String out = s.run("join Alice", "join Bob", "Alice /afk");
            assertTrue(out.contains("[Bob] Alice is now AFK."), out);
            // Moving to 0.9, 64, 0.9 stays inside the same block as the join spot, so AFK must not
            // end; the move to x 3 crosses into another block and does end it.
            out = s.run("Alice move 0.9 64 0.9");
            assertFalse(out.contains("no longer AFK"), out);
            out = s.run("Alice move 3 64 0.5");
            assertTrue(out.contains("[Bob] Alice is no longer AFK."), out);
            // Alice is AFK again when she quits, and after rejoining /afk only announces becoming
            // AFK. Quitting must therefore clear AFK without any "no longer AFK" line, or this
            // /afk would toggle it off.
            out = s.run("Alice /afk", "quit Alice", "join Alice", "Alice /afk");
            assertFalse(out.contains("no longer AFK"), out);
        }
    }

    @Test
    void nightIsSkippedWhenEnoughNonAfkPlayersSleep(@TempDir Path dir) throws Exception {
        // With 50 percent required and three players in the overworld, one sleeper (1/3) is short.
        // The time line confirms the night, 18000, was not skipped.
        try (StandIn s = new StandIn(dir, Map.of("sleep.percent-required", 50))) {
            s.run("join Alice", "join Bob", "join Carol");
            String out = s.run("Bob bed", "time");
            assertTrue(out.contains("[Carol] 1/3 players are sleeping"), out);
            assertTrue(out.contains("world: time 18000"), out);
            // an AFK player in bed counts for nothing
            out = s.run("Bob wake", "Alice /afk", "Alice bed", "time");
            assertTrue(out.contains("[Carol] Alice is now AFK."), out);
            assertTrue(out.contains("world: time 18000") && !out.contains("Good morning"), out);
            // With Alice AFK, only Bob and Carol count. Bob asleep is 1 of 2, which meets 50
            // percent, so the night is skipped and the time goes to 0.
            out = s.run("Bob bed", "time");
            assertTrue(out.contains("[Carol] Good morning! The night has been skipped."), out);
            assertTrue(out.contains("world: time 0,"), out);
        }
    }

    @Test
    void progressCountsAfkPlayersAndOnlyTheSleepersWorld(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir, Map.of("sleep.percent-required", 50))) {
            // Eve takes a portal to world_nether, leaving four players in the overworld. With
            // Alice AFK the count is 1 of 3, and Eve, in another world, gets no progress line.
            s.run("join Alice", "join Bob", "join Carol", "join Dave", "join Eve", "Eve portal world_nether");
            String out = s.run("Alice /afk", "Bob bed");
            assertTrue(out.contains("[Bob] 1/3 players are sleeping (1 AFK)"), out);
            assertFalse(out.contains("[Eve] 1/3"), out);
        }
    }
}
