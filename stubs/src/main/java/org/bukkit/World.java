// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    Environment getEnvironment();

    List<Player> getPlayers();

    void sendMessage(Component message);

    long getTime();

    void setTime(long time);

    boolean hasStorm();

    void setStorm(boolean storm);

    boolean isThundering();

    void setThundering(boolean thundering);

    int getMinHeight();

    int getMaxHeight();

    int getHighestBlockYAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
