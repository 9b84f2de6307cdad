/*
 * Checks the menu an owner uses to manage a player warp. Rename, description, visibility,
 * whitelist, icon, location and delete are done by clicking slots, and text is given as a chat
 * line that the plugin takes as input. The changes reach warps.yml, survive a restart, and show in
 * what other players' browsers list.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarpMenuTest {
    /**
     * Opens the management menu of Alice's warp mine. Slot 49 of the browser leads to her own
     * warps, and mine sorts before shop at slot 0.
     */
    private static String manageMine(StandIn s) {
        return s.run("join Alice", "join Bob", "Alice /pw set shop", "Alice /pw set mine",
                "Alice /pw", "Alice click 49", "Alice click 0", "Alice view");
    }

    @Test
    void ownerManagesAWarpFromYourWarps(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            assertTrue(manageMine(s).contains("Alice sees \"Warp: mine\""));
            // Slot 21 renames, 22 sets the description and 24 changes visibility. After this Bob's
            // browser no longer lists newname.
            String out = s.run("Alice click 21", "Alice chat newname", "Alice click 22", "Alice chat A cosy cave",
                    "Alice click 24", "Bob /pw", "Bob view");
            assertTrue(out.contains("[Alice] Warp renamed to \"newname\"."), out);
            assertTrue(out.contains("[Alice] Warp description updated."), out);
            assertTrue(out.contains("[Alice] Warp visibility changed to PRIVATE."), out);
            assertFalse(out.contains("1 newname"), out);
            assertTrue(Files.readString(dir.resolve("plugins/SoltaRa/warps.yml")).contains("description: A cosy cave"));

            // After another visibility click, Bob is added through slot 25 and his browser shows
            // the warp again.
            out = s.run("Alice click 24", "Alice click 25", "Alice chat Bob", "Bob /pw", "Bob view");
            assertTrue(out.contains("[Alice] Player added to whitelist."), out);
            assertTrue(out.contains("  0: ENDER_PEARL 1 newname"), out);

            // After slot 20, clicking the stack of 64 diamonds at 54 in Alice's own inventory sets
            // the icon. The menu shows one diamond, while her stack stays at 64.
            out = s.run("Alice give DIAMOND 64", "Alice click 20", "Alice click 54", "Alice view");
            assertTrue(out.contains("[Alice] Warp icon updated."), out);
            assertTrue(out.contains("  4: DIAMOND 1 newname"), out);
            assertTrue(out.contains("  54: DIAMOND 64\n"), out);

            // Slot 23 moves the warp to Alice's current spot, and Bob reaches it from the browser.
            out = s.run("Alice move 7 64 7", "Alice click 23", "Bob /pw", "Bob click 0", "Bob where");
            assertTrue(out.contains("[Alice] Warp location updated."), out);
            assertTrue(out.contains("Bob is in world at 7.0, 64.0, 7.0"), out);
        }
        // After the restart, Bob still sees newname with its diamond icon, while Carol, not
        // whitelisted, sees only shop. Slot 34 then deletes the warp.
        try (StandIn s = new StandIn(dir)) {
            String out = s.run("join Bob", "join Carol", "Bob /pw", "Bob view", "Carol /pw", "Carol view");
            assertTrue(out.contains("Bob sees \"Player Warps\"\n  0: DIAMOND 1 newname\n"), out);
            assertTrue(out.contains("Carol sees \"Player Warps\"\n  0: ENDER_PEARL 1 shop\n  49:"), out);

            out = s.run("join Alice", "Alice /pw", "Alice click 49", "Alice click 0", "Alice click 34", "Alice view");
            assertTrue(out.contains("[Alice] Warp deleted.\nAlice sees \"Manage Your Warps\"\n  0: ENDER_PEARL 1 shop\n  49:"), out);
        }
    }

    @Test
    void badRenamesAndUnknownWhitelistNamesChangeNothing(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            manageMine(s);
            // Each rejected chat input leaves the warp as it was. The missing "<Alice>" shows
            // these lines were not broadcast as chat.
            String out = s.run("Alice click 21", "Alice chat bad name!", "Alice click 21", "Alice chat SHOP",
                    "Alice click 25", "Alice chat Nobody", "Alice view");
            assertTrue(out.contains("[Alice] Warp names can only use letters, numbers, underscores, and hyphens, max 32 characters."), out);
            assertTrue(out.contains("[Alice] A warp with that name already exists."), out);
            assertTrue(out.contains("[Alice] That player has not been seen by this server yet."), out);
            assertTrue(out.contains("Alice sees \"Warp: mine\"\n  4: ENDER_PEARL 1 mine"), out);
            assertFalse(out.contains("<Alice>"), out);
        }
    }
}
