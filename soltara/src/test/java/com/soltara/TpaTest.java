/*
 * Checks teleport requests between two players. /tpa moves the requester to the target on accept,
 * /tpahere moves the target to the requester, and /tpdeny drops the request and tells the
 * requester. A request lapses after tpa.timeout-seconds, and accepting a request from a player who
 * quit discards it.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TpaTest {
    @Test
    void tpaAcceptBringsRequesterToTarget(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // Bob moves before the request, so his spot differs from the join spot that Alice
            // starts at.
            String out = s.run("join Alice", "join Bob", "Bob move 10 64 20", "Alice /tpa Bob", "Bob /tpaccept", "Alice where");
            assertTrue(out.contains("[Bob] Alice wants to teleport to you."), out);
            assertTrue(out.contains("[Alice] Teleported to Bob."), out);
            assertTrue(out.contains("Alice is in world at 10.0, 64.0, 20.0"), out);
        }
    }

    @Test
    void tpahereAcceptBringsTargetToRequester(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // After acceptance both stand at Alice's -5, 64, 7, so Bob was the one moved.
            String out = s.run("join Alice", "join Bob", "Alice move -5 64 7", "Alice /tpahere Bob", "Bob /tpaccept",
                    "Bob where", "Alice where");
            assertTrue(out.contains("[Alice] Bob teleported to you."), out);
            assertTrue(out.contains("Bob is in world at -5.0, 64.0, 7.0"), out);
            assertTrue(out.contains("Alice is in world at -5.0, 64.0, 7.0"), out);
        }
    }

    @Test
    void tpdenyTellsRequesterAndDropsRequest(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // The second accept finds no request, and Alice stays at the join spot 0.5, 64, 0.5.
            String out = s.run("join Alice", "join Bob", "Bob move 10 64 20", "Alice /tpa Bob", "Bob /tpdeny",
                    "Bob /tpaccept", "Alice where");
            assertTrue(out.contains("[Bob] Teleport request denied."), out);
            assertTrue(out.contains("[Alice] Bob denied your teleport request."), out);
            assertTrue(out.contains("[Bob] You have no pending teleport request."), out);
            assertTrue(out.contains("Alice is in world at 0.5, 64.0, 0.5"), out);
        }
    }

    @Test
    void requestExpiresAfterTimeout(@TempDir Path dir) throws Exception {
        // With a one-second timeout, the wait line between request and accept lets the request
        // lapse, so the accept finds none.
        try (StandIn s = new StandIn(dir, Map.of("tpa.timeout-seconds", 1))) {
            String out = s.run("join Alice", "join Bob", "Alice /tpa Bob", "wait 2", "Bob /tpaccept");
            assertTrue(out.contains("[Bob] You have no pending teleport request."), out);
            assertFalse(out.contains("Teleported"), out);
        }
    }

    @Test
    void refusalsAndRequesterGone(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            String out = s.run("join Alice", "join Bob", "Alice /tpa", "Alice /tpa Zed", "Alice /tpa Alice");
            assertTrue(out.contains("[Alice] Usage: /tpa <player>"), out);
            assertTrue(out.contains("[Alice] Player \"Zed\" is not online."), out);
            assertTrue(out.contains("[Alice] You cannot send a teleport request to yourself."), out);
            assertFalse(out.contains("request sent"), out);
            // The first accept finds the requester gone and also drops the request, so the second
            // accept reports none pending.
            out = s.run("Alice /tpa Bob", "quit Alice", "Bob /tpaccept", "Bob /tpaccept");
            assertTrue(out.contains("[Bob] The player who sent that request is no longer online.\n[Bob] You have no pending"), out);
        }
    }
}
