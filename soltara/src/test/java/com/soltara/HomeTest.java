/*
 * Exercises homes through console lines. Players set, list, use and delete named homes under a
 * per-player limit, and the homes saved to homes.yml are read back by a second StandIn on the same
 * folder. An operator lists, teleports to and deletes anyone's homes through /homeadmin or
 * /sethome admin. Listings whose order is not fixed are matched with alternations.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomeTest {
    @Test
    void homesAreSetListedUsedLimitedDeletedAndKept(@TempDir Path dir) throws Exception {
        // The limit of 2 is reached once base and farm exist, which the later refusals rely on.
        try (StandIn s = new StandIn(dir, Map.of("home.max-homes", 2))) {
            String out = s.run("join Alice", "Alice /sethome base", "Alice move 50 64 50", "Alice /sethome farm");
            assertTrue(out.contains("[Alice] Home base set.") && out.contains("[Alice] Home farm set."), out);
            out = s.run("Alice /home");
            // Both orders of the two names are accepted, and \R matches the single line break that
            // ends the only line printed.
            assertTrue(out.matches("\\[Alice] Your homes: (base, farm|farm, base)\\R"), out);
            // mine is refused at the limit, so the /home mine that follows finds no such home.
            out = s.run("Alice /sethome mine", "Alice /home mine");
            assertTrue(out.contains("[Alice] You have reached the maximum of 2 homes."), out);
            assertTrue(out.contains("[Alice] You do not have a home named \"mine\"."), out);
            // Setting farm again at the limit succeeds because it replaces the old spot. The
            // teleport then lands on the new position 0, 64, 90, not the old 50, 64, 50.
            out = s.run("Alice move 0 64 90", "Alice /sethome farm", "Alice move 200 64 7", "Alice /home farm", "Alice where");
            assertTrue(out.contains("[Alice] Home farm set."), out);
            assertTrue(out.contains("[Alice] Teleported to farm.\nAlice is in world at 0.0, 64.0, 90.0"), out);
            out = s.run("Alice /delhome base", "Alice /home");
            assertTrue(out.contains("[Alice] Deleted home base.\n[Alice] Your homes: farm"), out);
        }
        assertTrue(Files.exists(dir.resolve("plugins/SoltaRa/homes.yml")));
        // A new StandIn on the same folder reads the saved homes. Only farm remains, /home FARM
        // finds it despite the different case, and base stays deleted.
        try (StandIn s = new StandIn(dir, Map.of("home.max-homes", 2))) {
            String out = s.run("join Alice", "Alice /home", "Alice /home FARM", "Alice where", "Alice /home base");
            assertTrue(out.contains("[Alice] Your homes: farm\n"), out);
            assertTrue(out.contains("Alice is in world at 0.0, 64.0, 90.0"), out);
            assertTrue(out.contains("[Alice] You do not have a home named \"base\"."), out);
        }
    }

    @Test
    void homeErrors(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // Covers an empty list, an unknown name, /sethome with no name (usage), and the
            // console, which is refused as not a player.
            String out = s.run("join Bob", "Bob /home", "Bob /delhome nope", "Bob /sethome", "console /sethome x");
            assertTrue(out.contains("[Bob] You have no homes set."), out);
            assertTrue(out.contains("[Bob] You do not have a home named \"nope\"."), out);
            assertTrue(out.contains("[Bob] Usage: /sethome <name>"), out);
            assertTrue(out.contains("[Console] This command can only be used by players."), out);
        }
    }

    @Test
    void opManagesEveryonesHomes(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // Op is made operator before joining. Alice ends with base and farm and Bob with base,
            // so the name base belongs to two owners.
            s.run("join Alice", "join Bob", "op Op", "join Op", "Alice /sethome base", "Alice move 10 64 10",
                    "Alice /sethome farm", "Bob move 30 64 30", "Bob /sethome base");
            // /sethome admin list reaches the same listing as /homeadmin list.
            String out = s.run("Op /sethome admin list");
            assertTrue(out.startsWith("[Op] Saved homes:\n"), out);
            assertTrue(out.matches("(?s).*\\[Op] - Alice: (base, farm|farm, base)\n.*"), out);
            assertTrue(out.contains("[Op] - Bob: base\n"), out);
            // bob finds the stored player Bob. A tp giving only a home name that two players share
            // is refused, and the owners are listed instead.
            out = s.run("Op /homeadmin list bob", "Op /homeadmin tp base");
            assertTrue(out.contains("[Op] Homes for Bob: base\n"), out);
            assertTrue(out.contains("[Op] More than one player has a home named \"base\". Use the player name too."), out);
            assertTrue(out.contains("[Op] - Alice\n") && out.contains("[Op] - Bob\n"), out);
            // farm belongs to Alice alone, so naming only the home is enough; base needs the
            // owner's name.
            out = s.run("Op /homeadmin tp Bob base", "Op where", "Op /homeadmin tp farm", "Op where");
            assertTrue(out.contains("[Op] Teleported to base owned by Bob.\nOp is in world at 30.0, 64.0, 30.0"), out);
            assertTrue(out.contains("[Op] Teleported to farm owned by Alice.\nOp is in world at 10.0, 64.0, 10.0"), out);
            out = s.run("Op /sethome admin delete Alice farm", "Alice /home");
            assertTrue(out.contains("[Op] Deleted farm owned by Alice.\n[Alice] Your homes: base"), out);

            // Bob, not an operator, is refused by both admin forms, which the split counts as
            // exactly two matches. His own /home still works, and admin completion gives him an
            // empty list.
            out = s.run("Bob /homeadmin list", "Bob /sethome admin delete base", "Bob /home", "Bob tab /homeadmin l");
            assertEquals(2, out.split("Only server operators can use this command.").length - 1, out);
            assertTrue(out.contains("[Bob] Your homes: base\n[Bob] tab: \n"), out);
            out = s.run("Op /homeadmin list Carol", "Op /homeadmin tp nope", "Op /homeadmin tp Bob nope",
                    "Op /homeadmin tp", "Op /sethome admin", "console /homeadmin tp base");
            assertTrue(out.contains("[Op] No saved homes found for player \"Carol\"."), out);
            assertTrue(out.contains("[Op] No homes named \"nope\" were found."), out);
            assertTrue(out.contains("[Op] That player does not have a home named \"nope\"."), out);
            assertTrue(out.contains("[Op] Usage: /homeadmin tp <home> or /homeadmin tp <player> <home>"), out);
            assertTrue(out.contains("[Op] /sethome admin delete <player> <home>"), out);
            assertTrue(out.contains("[Console] Only players can teleport to homes."), out);

            // After "/homeadmin " the subcommands are offered. "tp b" offers both the player Bob
            // and the home base, while "delete Bob b" offers only Bob's homes starting with b.
            out = s.run("Op tab /homeadmin ", "Op tab /homeadmin tp b", "Op tab /homeadmin delete Bob b");
            assertTrue(out.contains("[Op] tab: list, tp, delete\n"), out);
            assertTrue(out.contains("[Op] tab: Bob, base\n[Op] tab: base\n"), out);
        }
    }
}
