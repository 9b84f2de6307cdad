/*
 * Checks /inv, which lets an operator edit another player's inventory and ender chest in a menu.
 * Edits to an online player apply at once. Edits to an offline player are written to
 * pending-inv-changes.yml and applied on their next join, even after a restart, and a later
 * offline edit builds on the pending one. Clicks are given by slot number, so the tests rely on
 * the menu layout: the operator's own items follow the 45 inventory slots, or the 27 ender chest
 * slots.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvTest {
    private static StandIn start(Path dir) throws Exception {
        StandIn s = new StandIn(dir);
        s.run("op Op", "join Op", "join Bob");
        return s;
    }

    /**
     * The file is read as plain text, so assertions only check whether an item name appears in it.
     */
    private static String pending(Path dir) throws Exception {
        return Files.readString(dir.resolve("plugins/SoltaRa/pending-inv-changes.yml"));
    }

    @Test
    void anOpEditsAnOnlinePlayersInventory(@TempDir Path dir) throws Exception {
        try (StandIn s = start(dir)) {
            // the border (43) refuses the held item, so it lands in slot 0
            String out = s.run("Op give DIAMOND 3", "Op /inv Bob", "Op click 45", "Op click 43", "Op click 0",
                    "Op close", "Bob inv");
            assertTrue(out.contains("[Op] Inventory saved for Bob."), out);
            assertTrue(out.contains("  storage 0: DIAMOND 3"), out);
            // Only storage was edited, so Bob's listing shows no armour or off-hand lines.
            assertFalse(out.contains("armour") || out.contains("off hand"), out);
        }
    }

    @Test
    void realIronArmourAShieldAndTheInventoryAtQuitAreKept(@TempDir Path dir) throws Exception {
        try (StandIn s = start(dir)) {
            // The helmet and shield are taken from 45 and 46 and put in 39 and 40. Bob then gains
            // diamonds and quits, and the offline view opened and closed with no edits must leave
            // his inventory at quit, armour included.
            String out = s.run("Op give IRON_HELMET", "Op give SHIELD", "Op /inv Bob", "Op click 45", "Op click 39",
                    "Op click 46", "Op click 40", "Op close", "Bob give DIAMOND 5", "quit Bob", "Op /inv Bob",
                    "Op close", "join Bob", "Bob inv");
            assertTrue(out.contains("  storage 0: DIAMOND 5"), out);
            assertTrue(out.contains("  armour 39: IRON_HELMET 1\n"), out);
            assertTrue(out.contains("  off hand 40: SHIELD 1\n"), out);
        }
    }

    @Test
    void anOfflineEditWaitsInTheFileUntilTheyJoin(@TempDir Path dir) throws Exception {
        try (StandIn s = start(dir)) {
            // Carol joins and quits only so the server has seen her. Bob quits so the edit that
            // follows is an offline one, as the "(Offline)" title shows.
            String out = s.run("join Carol", "quit Carol", "quit Bob", "Op give DIAMOND 3", "Op /inv Bob",
                    "Op view", "Op click 45", "Op click 0", "Op close");
            assertTrue(out.contains("Op sees \"Inv: Bob (Offline)\""), out);
            assertTrue(out.contains("[Op] Inventory changes saved for Bob. Will be applied on next login."), out);
            // The offline edit is stored in the file instead of reaching the player.
            assertTrue(pending(dir).contains("DIAMOND"));
        }
        try (StandIn s = new StandIn(dir)) {
            // After the restart Carol is refused as having no cached inventory rather than as
            // never having played. Bob's view shows the pending diamonds at slot 0 before he
            // joins.
            String out = s.run("join Op", "Op /inv Carol", "Op /inv Bob", "Op view", "Op close", "join Bob",
                    "Bob inv");
            assertTrue(out.contains("[Op] Player \"Carol\" is offline and has no cached inventory."), out);
            assertTrue(out.contains("  0: DIAMOND 3"), out);
            assertTrue(out.contains("[Bob] Your inventory has been updated by an admin."), out);
            assertTrue(out.contains("  storage 0: DIAMOND 3"), out);
            // Applying the change on join removes it from the pending file.
            assertFalse(pending(dir).contains("DIAMOND"));
            // a second offline edit starts from the first one
            out = s.run("quit Bob", "Op give EMERALD 4", "Op /inv Bob", "Op click 45", "Op click 3", "Op close",
                    "join Bob", "Bob inv");
            // Both slots are checked; losing DIAMOND at 0 would mean the second edit began from an
            // empty inventory.
            assertTrue(out.contains("  storage 0: DIAMOND 3"), out);
            assertTrue(out.contains("  storage 3: EMERALD 4"), out);
        }
    }

    @Test
    void enderChestEditsAreKeptOnlineAndOffline(@TempDir Path dir) throws Exception {
        try (StandIn s = start(dir)) {
            // Slot 41 switches the menu to the ender chest, where the operator's items start at
            // 27. Clicking 27 picks up the diamonds and 5 puts them in ender chest slot 5.
            String out = s.run("Op give DIAMOND 3", "Op /inv Bob", "Op click 41", "Op click 27", "Op click 5",
                    "Op close", "Bob inv");
            assertTrue(out.contains("[Op] Ender chest saved for Bob."), out);
            assertTrue(out.contains("  ender chest 5: DIAMOND 3"), out);
            // The offline ender chest edit is added to the online one: after Bob rejoins, slots 5
            // and 7 are both filled.
            out = s.run("quit Bob", "Op give EMERALD 2", "Op /inv Bob", "Op click 41", "Op click 27",
                    "Op click 7", "Op close");
            assertTrue(out.contains("[Op] Ender chest changes saved for Bob. Will be applied on next login."), out);
            assertTrue(pending(dir).contains("EMERALD"));
            out = s.run("join Bob", "Bob inv");
            assertTrue(out.contains("  ender chest 5: DIAMOND 3"), out);
            assertTrue(out.contains("  ender chest 7: EMERALD 2"), out);
        }
    }

    @Test
    void theSelectorOpensAClickedPlayersInventory(@TempDir Path dir) throws Exception {
        try (StandIn s = start(dir)) {
            String out = s.run("Op /inv gui", "Op view");
            assertTrue(out.contains("Op sees \"Player Inventory Selector\""), out);
            // The head's slot is read from the view instead of being fixed, so the test does not
            // depend on where Bob's head is placed.
            Matcher head = Pattern.compile("  (\\d+): PLAYER_HEAD 1 Bob").matcher(out);
            assertTrue(head.find(), out);
            out = s.run("Op click " + head.group(1), "Op view");
            assertTrue(out.contains("Op sees \"Inv: Bob\""), out);
        }
    }

    @Test
    void refusalsAndTabCompletion(@TempDir Path dir) throws Exception {
        try (StandIn s = start(dir)) {
            // An operator's completion for "b" lists gui and Bob, while Bob, not an operator, gets
            // an empty list.
            String out = s.run("Bob /inv Op", "Op /inv Nobody", "Op /inv", "console /inv Bob", "Op tab /inv b",
                    "Bob tab /inv b");
            assertTrue(out.contains("[Bob] Only server operators can use this command."), out);
            assertTrue(out.contains("[Op] Player \"Nobody\" has never played on this server."), out);
            assertTrue(out.contains("[Op] Usage: /inv <player> or /inv gui"), out);
            assertTrue(out.contains("[Console] This command can only be used by players."), out);
            assertTrue(out.contains("[Op] tab: gui, Bob\n"), out);
            assertTrue(out.contains("[Bob] tab: \n"), out);
        }
    }
}
