/*
 * Checks random teleport. The overworld destination stays inside the configured radius on ground
 * at y 64, and a second use hits a cooldown. A dimension switched off in config is refused, the
 * Nether lands below the roof, and a failed search leaves the player in place with no cooldown.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RtpTest {
    @Test
    void overworldLandsOnGroundInRadiusThenCoolsDown(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir, Map.of("rtp.overworld-radius", 100))) {
            String out = s.run("join Alice", "Alice /rtp", "Alice where");
            // The where line gives the coordinates. x and z may reach 100.5, half a block past the
            // radius of 100.
            Matcher m = Pattern.compile("Alice is in world at (\\S+), (\\S+), (\\S+)\n").matcher(out);
            assertTrue(out.contains("[Alice] Teleported to ") && m.find(), out);
            assertEquals("64.0", m.group(2), out);
            assertTrue(Math.abs(Double.parseDouble(m.group(1))) <= 100.5, out);
            assertTrue(Math.abs(Double.parseDouble(m.group(3))) <= 100.5, out);
            out = s.run("Alice /rtp");
            // Straight after a teleport, the cooldown message is the only output.
            assertEquals("[Alice] You must wait 30 seconds before using /rtp again.\n", out);
        }
    }

    @Test
    void disabledEndRefusedThenNetherLandsUnderRoof(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir, Map.of("rtp.end-enabled", false))) {
            String out = s.run("join Alice", "Alice move 0 50 0 world_the_end", "Alice /rtp", "Alice where");
            assertTrue(out.contains("[Alice] Random teleport is disabled in this dimension."), out);
            assertTrue(out.contains("Alice is in world_the_end at 0.0, 50.0, 0.0"), out);
            out = s.run("Alice move 0 32 0 world_nether", "Alice /rtp", "Alice where");
            assertTrue(out.contains("[Alice] Teleported to "), out);
            assertTrue(out.matches("(?s).*Alice is in world_nether at \\S+, 32\\.0, .*"), out);
        }
    }

    @Test
    void noSafeGroundMeansNoTeleportAndNoCooldown(@TempDir Path dir) throws Exception {
        // Radius 0 leaves only the column at 0, 0. Water at 0, 63, 0 makes it unsafe. Once it is
        // grass, the same player teleports at once, so the failed try set no cooldown.
        try (StandIn s = new StandIn(dir, Map.of("rtp.overworld-radius", 0))) {
            String out = s.run("join Alice", "Alice move 5 64 5", "Alice block 0 63 0 WATER", "Alice /rtp", "Alice where");
            assertTrue(out.contains("[Alice] Could not find a safe location. Please try again."), out);
            assertTrue(out.contains("Alice is in world at 5.0, 64.0, 5.0"), out);
            out = s.run("Alice block 0 63 0 GRASS_BLOCK", "Alice /rtp");
            assertTrue(out.contains("[Alice] Teleported to 0, 64, 0."), out);
        }
    }
}
