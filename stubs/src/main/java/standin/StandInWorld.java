// Stand-in server (not part of the plugin): a flat world. The overworld is stone, dirt and grass up
// to y 63; the nether is netherrack up to y 31 under a roof from y 123 with bedrock at 127; the end
// is end stone up to y 49. Changed blocks are kept on top of that.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Blocks come from the environment's fixed layers unless setType stored a material for that exact
 * position, which then wins even outside the height range; time, storm and thunder are plain
 * fields that start at 18000, false and false, and change nothing else in the world.
 */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final Map<List<Integer>, Material> changedBlocks = new ConcurrentHashMap<>();
    private volatile long time = 18000;
    private volatile boolean storm;
    private volatile boolean thundering;

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream()
                .filter(player -> player.getWorld() == this)
                .map(Player.class::cast)
                .toList();
    }

    @Override
    public void sendMessage(Component message) {
        getPlayers().forEach(player -> player.sendMessage(message));
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public int getMinHeight() {
        return environment == Environment.NORMAL ? -64 : 0;
    }

    @Override
    public int getMaxHeight() {
        return environment == Environment.NORMAL ? 320 : 256;
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!typeAt(x, y, z).isAir()) {
                return y;
            }
        }
        return getMinHeight();
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new Block() {
            @Override
            public Material getType() {
                return typeAt(x, y, z);
            }

            @Override
            public void setType(Material type) {
                // Only records the material, with no physics update, whereas Bukkit's one-argument
                // setType applies physics.
                changedBlocks.put(List.of(x, y, z), type);
            }
        };
    }

    Location spawn() {
        return new Location(this, 0.5, groundTop() + 1, 0.5);
    }

    private Material typeAt(int x, int y, int z) {
        Material changed = changedBlocks.get(List.of(x, y, z));
        if (changed != null) {
            return changed;
        }
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return Material.VOID_AIR;
        }
        if (y == getMinHeight() || (environment == Environment.NETHER && y == 127)) {
            return Material.BEDROCK;
        }
        return switch (environment) {
            case NORMAL -> y < 60 ? Material.STONE : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
            case NETHER -> y <= groundTop() || (y >= 123 && y < 127) ? Material.NETHERRACK : Material.AIR;
            case THE_END -> y <= groundTop() ? Material.END_STONE : Material.AIR;
        };
    }

    private int groundTop() {
        return switch (environment) {
            case NORMAL -> 63;
            case NETHER -> 31;
            case THE_END -> 49;
        };
    }
}
