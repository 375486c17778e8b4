/*
 * Sets up the plugin when the proxy enables it. It copies the bundled config.yml into the data
 * folder only when no file is there yet, then loads it, then registers four commands and one
 * listener with the proxy's plugin manager. The static instance set here is how other classes
 * reach the loaded Configuration and the one FastBungeeReportManager, so get() returns null until
 * onEnable has run.
 */
package net.solterex.fastbungeereport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.solterex.fastbungeereport.commands.FastBungeeReportCommand;
import net.solterex.fastbungeereport.commands.ReportCommand;
import net.solterex.fastbungeereport.commands.ReportsCommand;
import net.solterex.fastbungeereport.commands.ToggleReportCommand;
import net.solterex.fastbungeereport.listeners.FastBungeeReportListener;
import net.solterex.fastbungeereport.manager.FastBungeeReportManager;

/**
 * The class the proxy loads: writes and reads config.yml, and registers the commands and the
 * listener.
 */
public class FastBungeeReport extends Plugin {

    private static FastBungeeReport instance;
    private final FastBungeeReportManager manager = new FastBungeeReportManager();
    private Configuration config;

    @Override
    public void onEnable() {
        // Set first, so anything created below can already call get().
        instance = this;
        File file = new File(getDataFolder(), "config.yml");
        // Copying only when the file is absent keeps a server owner's edits across restarts;
        // Files.copy would also throw if the target already existed.
        if(!file.exists()) {
            getDataFolder().mkdirs();
            try(InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                // The error is only logged, so startup goes on and the read below finds no file.
                getLogger().log(Level.SEVERE, "Could not write config.yml", e);
            }
        }
        // Loaded before any command is registered, so commands never see a config from before this
        // start.
        reloadConfig();
        getProxy().getPluginManager().registerCommand(this, new ReportCommand());
        getProxy().getPluginManager().registerCommand(this, new ReportsCommand());
        getProxy().getPluginManager().registerCommand(this, new ToggleReportCommand());
        getProxy().getPluginManager().registerCommand(this, new FastBungeeReportCommand());
        getProxy().getPluginManager().registerListener(this, new FastBungeeReportListener());
    }

    public void reloadConfig() {
        try {
            // Re-reads the file each call; an IOException leaves config holding whatever it held
            // before, which is null on the first load.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not read config.yml", e);
        }
    }

    public static FastBungeeReport get() {
        return instance;
    }

    public Configuration getConfig() {
        return config;
    }

    public FastBungeeReportManager getManager() {
        return manager;
    }
}
