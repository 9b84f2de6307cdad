/*
 * Starts the plugin by loading config.yml, creating the shared data managers, registering the
 * event listeners and binding each command name to its executor. Managers are created first and
 * kept in fields, so command objects built later can fetch them through the getters. Whether each
 * command runs is switched per name by isCommandEnabled, which reads the commands section of the
 * same config. Shutdown only logs a message.
 */
package com.soltara;

import com.soltara.commands.AfkCommand;
import com.soltara.commands.HomeAdminCommand;
import com.soltara.commands.HomeCommand;
import com.soltara.commands.InvCommand;
import com.soltara.commands.MsgCommand;
import com.soltara.commands.PlayerWarpAdminCommand;
import com.soltara.commands.PlayerWarpCommand;
import com.soltara.commands.ReplyCommand;
import com.soltara.commands.RtpCommand;
import com.soltara.commands.TpaCommand;
import com.soltara.data.AfkManager;
import com.soltara.data.DimensionManager;
import com.soltara.data.HomeManager;
import com.soltara.data.JoinManager;
import com.soltara.data.PlayerWarpManager;
import com.soltara.data.SleepManager;
import com.soltara.data.TpaManager;
import com.soltara.gui.PlayerWarpMenus;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class SoltaRa extends JavaPlugin {

    /**
     * Each field is set once in onEnable and read through the getters below. They are null until
     * their assignment runs, so any object that reads them in its constructor must be created
     * after that point.
     */
    private HomeManager homeManager;
    private TpaManager tpaManager;
    private PlayerWarpManager playerWarpManager;
    private PlayerWarpMenus playerWarpMenus;
    private AfkManager afkManager;
    private DimensionManager dimensionManager;

    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();

        // Get config values
        int tpaTimeout = getConfig().getInt("tpa.timeout-seconds", 60);
        // The second argument is used only when the key has no value in the loaded configuration.
        int rtpCooldown = getConfig().getInt("rtp.cooldown-seconds", 30);
        int rtpOverworldRadius = getConfig().getInt("rtp.overworld-radius", 15000);
        int rtpNetherRadius = getConfig().getInt("rtp.nether-radius", 1500);
        int rtpEndRadius = getConfig().getInt("rtp.end-radius", 5000);
        boolean rtpOverworldEnabled = getConfig().getBoolean("rtp.overworld-enabled", true);
        boolean rtpNetherEnabled = getConfig().getBoolean("rtp.nether-enabled", true);
        boolean rtpEndEnabled = getConfig().getBoolean("rtp.end-enabled", true);
        int maxHomes = getConfig().getInt("home.max-homes", 0);
        int maxPlayerWarps = getConfig().getInt("player-warps.max-warps", 3);

        // Initialize managers
        homeManager = new HomeManager(this, maxHomes);
        tpaManager = new TpaManager(this, tpaTimeout);
        playerWarpManager = new PlayerWarpManager(this, maxPlayerWarps);

        // Initialize player warp menus and register listener
        playerWarpMenus = new PlayerWarpMenus(this);
        // The same PlayerWarpMenus instance is kept for getPlayerWarpMenus and registered as a
        // listener, so the menus that callers open and the events handled for them use one object.
        getServer().getPluginManager().registerEvents(playerWarpMenus, this);

        // Initialize AFK manager and register listener
        afkManager = new AfkManager(this);
        // afkManager must be assigned before the next statement, which passes this same instance
        // to SleepManager. SleepManager and JoinManager are not stored in fields and are reachable
        // only through the listener registration.
        getServer().getPluginManager().registerEvents(afkManager, this);

        // Initialize sleep manager and register listener
        getServer().getPluginManager().registerEvents(new SleepManager(this, afkManager), this);

        // Initialize dimension manager and register listener
        dimensionManager = new DimensionManager(this);
        getServer().getPluginManager().registerEvents(dimensionManager, this);

        // Initialize join manager
        getServer().getPluginManager().registerEvents(new JoinManager(this), this);

        // Initialize command classes
        InvCommand invCommand = new InvCommand(this);
        // InvCommand is registered as a listener here and bound to /inv further down, so one
        // object serves both roles.
        getServer().getPluginManager().registerEvents(invCommand, this);

        // A single HomeCommand instance handles sethome, home and delhome. Bukkit passes it the
        // label each time it is invoked.
        HomeCommand homeCommand = new HomeCommand(this);
        registerCommand("sethome", homeCommand);
        registerCommand("home", homeCommand);
        registerCommand("delhome", homeCommand);

        // This must come after the managers are created, because HomeAdminCommand calls
        // getHomeManager() in its constructor and keeps the result. Built any earlier, it would
        // hold null.
        HomeAdminCommand homeAdminCommand = new HomeAdminCommand(this);
        registerCommand("homeadmin", homeAdminCommand);

        TpaCommand tpaCommand = new TpaCommand(this);
        registerCommand("tpa", tpaCommand);
        registerCommand("tpahere", tpaCommand);
        registerCommand("tpaccept", tpaCommand);
        registerCommand("tpdeny", tpaCommand);

        registerCommand("msg", new MsgCommand(this));

        registerCommand("reply", new ReplyCommand(this));

        // The values are passed by position, so their order must match the RtpCommand constructor:
        // cooldown, the overworld, nether and end radii, then the three enabled flags in that same
        // order.
        registerCommand("rtp", new RtpCommand(this, rtpCooldown, rtpOverworldRadius, rtpNetherRadius, rtpEndRadius,
                rtpOverworldEnabled, rtpNetherEnabled, rtpEndEnabled));

        registerCommand("pw", new PlayerWarpCommand(this));
        registerCommand("pwadmin", new PlayerWarpAdminCommand(this));

        registerCommand("afk", new AfkCommand(this));
        registerCommand("inv", invCommand);

        getLogger().info("SoltaRa has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("SoltaRa has been disabled!");
    }

    public HomeManager getHomeManager() {
        return homeManager;
    }

    public TpaManager getTpaManager() {
        return tpaManager;
    }

    public PlayerWarpManager getPlayerWarpManager() {
        return playerWarpManager;
    }

    public PlayerWarpMenus getPlayerWarpMenus() {
        return playerWarpMenus;
    }

    public AfkManager getAfkManager() {
        return afkManager;
    }

    /**
     * The name is lowercased before lookup, so "HomeAdmin" reads commands.homeadmin. A missing key
     * gives true, which means a command is enabled unless it is set to false explicitly.
     */
    public boolean isCommandEnabled(String commandName) {
        return getConfig().getBoolean("commands." + commandName.toLowerCase(), true);
    }

    /**
     * Tab completion is wired only when the executor also implements TabCompleter.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        // getCommand returns null for a name that is not declared in plugin.yml. In that case a
        // warning is logged and only that command is skipped, so the rest of onEnable still runs.
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Command '" + name + "' is missing from plugin.yml.");
            return;
        }

        command.setExecutor(executor);
        if (executor instanceof TabCompleter tabCompleter) {
            command.setTabCompleter(tabCompleter);
        }
    }
}
