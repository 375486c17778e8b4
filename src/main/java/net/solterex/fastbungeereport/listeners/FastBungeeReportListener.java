/*
 * Reacts to proxy events for the report feature. It suggests online player names while a report
 * command is being typed. Staff with the notify permission who switch onto the configured server
 * get a message three seconds later. It also drops the reports against a player when that player
 * disconnects. The count in the staff message and the data cleared on quit both come from the
 * manager's shared reports map, which is keyed by reported player, so the count is of reported
 * players rather than of single reports.
 */
package net.solterex.fastbungeereport.listeners;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.solterex.fastbungeereport.FastBungeeReport;
import net.solterex.fastbungeereport.utils.Color;

public class FastBungeeReportListener implements Listener {

    @EventHandler
    public void onTabComplete(TabCompleteEvent event) {
        // With two tokens, the cursor holds the command and the start of a player name.
        String[] args = event.getCursor().split(" ", -1);

        if (args.length == 2) {

            // This is a prefix test, so a first token such as "/reports" also passes.
            if (!args[0].startsWith("/report") && !args[0].startsWith("/breport"))
                return;

            // Player names and the typed letters are both lowercased before the prefix check.
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                // Because split keeps trailing empty tokens, "/report " yields an empty second
                // token, and every online player is suggested.
                if (player.getName().toLowerCase().startsWith(args[args.length - 1].toLowerCase())) {
                    event.getSuggestions().add(player.getName());
                }
            }
        }
    }

    @EventHandler
    public void switchServer(ServerSwitchEvent event) {

        if (!event.getPlayer().hasPermission("fastbungeereport.notify-reports"))
            return;

        // The player's current server name is compared case-insensitively with the configured
        // server name.
        if (!event.getPlayer().getServer().getInfo().getName().equalsIgnoreCase(FastBungeeReport.get().getConfig().getString("REPORT.NOTIFY-STAFF-REPORTS.SERVER")))
            return;

        // The message is built when the task runs, so the count reflects the reports held three
        // seconds after the switch, not at the switch itself.
        ProxyServer.getInstance().getScheduler().schedule(FastBungeeReport.get(), () -> {
            event.getPlayer().sendMessage(Color.translate("&3\n&3Fast-BungeeReport Plugin"));
            FastBungeeReport.get().getConfig().getStringList("REPORT.NOTIFY-STAFF-REPORTS.MESSAGE").forEach(line -> event.getPlayer().sendMessage(Color.translate(line.replace("<player>", event.getPlayer().getName()).replace("<reports>", FastBungeeReport.get().getManager().reports().size() + ""))));
        }, 3, TimeUnit.SECONDS);


    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent event) {
        // Only the reports against the leaving player are removed; reasons that player filed
        // against others stay under the other players' entries.
        if (FastBungeeReport.get().getManager().reports().containsKey(event.getPlayer())) {
            FastBungeeReport.get().getManager().reports().remove(event.getPlayer());
        }
    }

}
