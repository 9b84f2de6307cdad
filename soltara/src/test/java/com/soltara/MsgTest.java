/*
 * Checks private messages and replies. /msg shows the sender "me -> target" and the target "sender
 * -> me", and /reply goes to the last partner in either direction. Refusals cover usage, an
 * offline or self target, and a partner who has left.
 */
package com.soltara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Names are MsgTest's own: reply partners are kept in a static map for the whole JVM. */
class MsgTest {
    @Test
    void msgAndReply(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // MsgCarol has exchanged nothing yet, so her reply is refused before anything is sent.
            String out = s.run("join MsgAlice", "join MsgBob", "join MsgCarol", "MsgCarol /reply x",
                    "MsgAlice /msg MsgBob hello there", "MsgBob /reply hi");
            assertTrue(out.contains("[MsgCarol] You have nobody to reply to."), out);
            assertTrue(out.contains("[MsgAlice] [me -> MsgBob] hello there"), out);
            assertTrue(out.contains("[MsgBob] [MsgAlice -> me] hello there"), out);
            assertTrue(out.contains("[MsgBob] [me -> MsgAlice] hi"), out);
            assertTrue(out.contains("[MsgAlice] [MsgBob -> me] hi"), out);
            // Once Carol messages Bob, his reply goes to her instead of to Alice.
            out = s.run("MsgCarol /msg MsgBob yo", "MsgBob /reply back");
            assertTrue(out.contains("[MsgCarol] [MsgBob -> me] back"), out);
        }
    }

    @Test
    void refusals(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            String out = s.run("join MsgDan", "join MsgEve", "MsgDan /msg MsgEve", "MsgDan /msg MsgZed hi",
                    "MsgDan /msg MsgDan hi", "MsgDan /reply");
            assertTrue(out.contains("[MsgDan] Usage: /msg <player> <message>"), out);
            assertTrue(out.contains("[MsgDan] Player \"MsgZed\" is not online."), out);
            assertTrue(out.contains("[MsgDan] You cannot message yourself."), out);
            assertTrue(out.contains("[MsgDan] Usage: /reply <message>"), out);
            assertFalse(out.contains("->"), out);
            // Dan's partner is Eve after the message. Once she quits, his reply is refused as no
            // longer online.
            out = s.run("MsgDan /msg MsgEve a", "quit MsgEve", "MsgDan /reply b");
            assertTrue(out.contains("[MsgDan] That player is no longer online."), out);
        }
    }
}
