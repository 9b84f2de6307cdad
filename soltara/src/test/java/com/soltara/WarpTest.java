/*
 * Checks public player warps. /pw set creates them, the browser lists them by name, and clicking
 * one teleports there. They survive a restart, and bad names, clashing names and a per-player
 * limit are refused. In the /pwadmin menu an operator deletes any warp while others are refused,
 * and a stale management menu cannot delete another player's warp that took the same name.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarpTest {
    @Test
    void warpsShowInTheBrowserTakePlayersThereAndSurviveARestart(@TempDir Path dir) throws Exception {
        // a warp in a world that is not loaded is kept in the file
        Path warps = Files.createDirectories(dir.resolve("plugins/SoltaRa")).resolve("warps.yml");
        // The moon warp has only a world name and does not appear in Bob's browser, which lists
        // just mine and shop.
        Files.writeString(warps, "warps:\n  moon:\n    name: moon\n    location:\n      world: mars\n");
        try (StandIn s = new StandIn(dir)) {
            String out = s.run("join Alice", "join Bob", "Alice move 100 64 100", "Alice /pw set shop",
                    "Alice move -50 70 20", "Alice /pw set mine", "Bob /pw", "Bob view");
            assertTrue(out.contains("[Alice] Warp shop created."), out);
            // mine comes before shop although shop was made first, so entries are not in creation
            // order.
            assertTrue(out.contains("Bob sees \"Player Warps\"\n  0: ENDER_PEARL 1 mine\n  1: ENDER_PEARL 1 shop\n"), out);
        }
        assertTrue(Files.readString(warps).contains("world: mars"));
        try (StandIn s = new StandIn(dir)) {
            // Slot 1 is shop, as in the order above, and Bob arrives where Alice set it.
            String out = s.run("join Bob", "Bob /pw", "Bob click 1", "Bob where");
            assertTrue(out.contains("[Bob] Teleported to warp shop."), out);
            assertTrue(out.contains("Bob is in world at 100.0, 64.0, 100.0"), out);
        }
    }

    @Test
    void badTakenAndOverLimitWarpsAreRefused(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir, Map.of("player-warps.max-warps", 2))) {
            // bad! breaks the name rule, SHOP clashes with shop despite the case, and third
            // exceeds the limit of 2. This leaves mine and shop.
            String out = s.run("join Alice", "Alice /pw set bad!", "Alice /pw set shop", "Alice /pw set SHOP",
                    "Alice /pw set mine", "Alice /pw set third", "Alice /pw", "Alice view");
            assertTrue(out.contains("[Alice] Warp names can only use letters, numbers, underscores, and hyphens, max 32 characters."), out);
            assertTrue(out.contains("[Alice] A warp with that name already exists."), out);
            assertTrue(out.contains("[Alice] You have reached the maximum of 2 warps."), out);
            assertTrue(out.contains("  0: ENDER_PEARL 1 mine\n  1: ENDER_PEARL 1 shop\n  49:"), out);
        }
    }

    @Test
    void adminListsEveryWarpAndDeletesAnyButOthersAreRefused(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // Opal is made operator before joining. Alice's mine gets a visibility click at 24,
            // yet the admin view still lists it.
            s.run("join Alice", "join Bob", "op Opal", "join Opal", "Alice /pw set shop", "Alice /pw set mine",
                    "Alice /pw", "Alice click 49", "Alice click 0", "Alice click 24");
            String out = s.run("Bob /pwadmin", "Bob view", "Opal /pwadmin", "Opal view");
            // A refused /pwadmin opens no menu.
            assertTrue(out.contains("[Bob] You do not have permission to do that.\nBob has no inventory open."), out);
            assertTrue(out.contains("Opal sees \"Admin Player Warps\"\n  0: ENDER_PEARL 1 mine\n  1: ENDER_PEARL 1 shop\n"), out);
            // Slot 34 deletes from the admin menu, as it does from the owner's.
            out = s.run("Opal click 0", "Opal view", "Opal click 34", "Alice /pw", "Alice view");
            assertTrue(out.contains("Opal sees \"Admin: mine\""), out);
            assertTrue(out.contains("[Opal] Warp deleted."), out);
            assertTrue(out.contains("Alice sees \"Player Warps\"\n  0: ENDER_PEARL 1 shop\n  49:"), out);

            // Bob's open menu of his warp "x" now names Alice's new "x": he cannot delete it.
            s.run("Bob /pw set x", "Bob /pw", "Bob click 49", "Bob click 0", "Opal /pwadmin", "Opal click 1",
                    "Opal click 34", "Alice /pw set x");
            // Opal's admin view lists shop then x, so slot 1 was Bob's x. Alice's new x, at slot 1
            // of her view after shop, is still there after Bob's click.
            out = s.run("Bob click 34", "Alice /pw", "Alice view");
            assertTrue(out.contains("[Bob] You can only manage your own warps."), out);
            assertTrue(out.contains("  1: ENDER_PEARL 1 x"), out);
        }
    }
}
