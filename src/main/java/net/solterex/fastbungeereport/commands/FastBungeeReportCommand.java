/*
 * Handles the plugin's admin command. With no arguments it sends any sender a clickable info line
 * with the plugin version. Otherwise the first argument picks a subcommand: remove one player's
 * report, clear every report, or reload the config, each behind its own permission. Reports live
 * in the map returned by the manager's reports(), keyed by player objects; the report command
 * fills it and the reports listing reads it. Replies are config strings run through
 * Color.translate, with placeholders replaced first.
 */
package net.solterex.fastbungeereport.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;
import net.solterex.fastbungeereport.FastBungeeReport;
import net.solterex.fastbungeereport.utils.Color;

public class FastBungeeReportCommand extends Command {

    public FastBungeeReportCommand() {
        // Registers "bungeereport" with five aliases. The permission argument is empty, so
        // permission checks happen per subcommand inside execute.
        super("bungeereport", "", "breport", "fastreport", "fastbungeereport", "fbreport");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no arguments no permission is checked, so anyone can see the version line.
        if(args.length == 0) {
            // Uses § codes directly because this component is built raw rather than through
            // Color.translate; the version comes from the plugin description.
            TextComponent message = new TextComponent("§fThis server is using §3BungeeReport §fin version §b"+FastBungeeReport.get().getDescription().getVersion()+"§f.\n§f  Download on: ");

            TextComponent site = new TextComponent("§6§nSpigotMC");
            site.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§eClick to download.").create()));
            // Hovering shows the prompt, and clicking opens the download page in the player's
            // client.
            site.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://www.spigotmc.org/resources/bungeereport-the-best-report-plugin-in-spigotmc.73010/"));
            // addExtra appends child components, so the text, the link and the closing period
            // render as one message.
            message.addExtra(site);

            message.addExtra("§f.");

            sender.sendMessage(message);
            return;
        }
        // "delete" and "remove" are case-insensitive synonyms.
        if(args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("remove")) {
            if(!sender.hasPermission("fastbungeereport.command.remove")) {
                sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-PERMISSIONS")));
                return;
            }
            // A length of 1 means the subcommand was given without a player name.
            if (args.length == 1) {
                sender.sendMessage(Color.translate("&cUsage: /breport remove <player>"));
                return;
            }
            // The name is resolved to a currently connected player through the proxy, and the
            // report is found only if that player object is a key in the map.
            if (!(FastBungeeReport.get().getManager().reports().containsKey(ProxyServer.getInstance().getPlayer(args[1])))) {
                // The typed name is inserted as written, not the resolved player's name.
                sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-REPORT").replace("<target>", args[1])));
                return;
            }
            FastBungeeReport.get().getManager().reports().remove(ProxyServer.getInstance().getPlayer(args[1]));
            sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("REPORT.REPORTS.REMOVE").replace("<player>", args[1])));
            return;
        }
        if(args[0].equalsIgnoreCase("clear")) {
            if(!sender.hasPermission("fastbungeereport.command.clear")) {
                sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-PERMISSIONS")));
                return;
            }
            // An empty map gets NO-REPORTS instead of a clear confirmation.
            if(FastBungeeReport.get().getManager().reports().isEmpty()) {
                sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-REPORTS")));
                return;
            }
            // Clearing the shared map removes the reports for every staff member at once.
            FastBungeeReport.get().getManager().reports().clear();
            sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("REPORT.REPORTS.CLEAR")));
            return;
        }
        if(args[0].equalsIgnoreCase("reload")) {
            if(!sender.hasPermission("fastbungeereport.command.reload")) {
                sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-PERMISSIONS")));
                return;
            }
            // Re-reads the config so that later getConfig lookups in every command use the new
            // messages.
            FastBungeeReport.get().reloadConfig();
            sender.sendMessage(Color.translate("&3BugeeReport&f config.yml has been &aupdated&f."));
            return;
        }
        // Any unrecognised first argument falls through to this usage line.
        sender.sendMessage(Color.translate("&cUsage: /breport <reports;remove;clear;reload>"));
    }
}
