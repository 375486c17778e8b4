/*
 * Switches report notifications on or off for the calling player by adding them to or removing
 * them from the manager's toggle set. ReportCommand skips notifications for members of that set.
 * Membership means notifications are off.
 */
package net.solterex.fastbungeereport.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.solterex.fastbungeereport.FastBungeeReport;
import net.solterex.fastbungeereport.utils.Color;

public class ToggleReportCommand extends Command {

    public ToggleReportCommand() {
        // Registers "togglereport" with five aliases; the permission is checked in execute.
        super("togglereport", "", "togglereports", "reporttoggle", "reportstoggle", "fasttogglereports", "fasttogglereport");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Only players can toggle, because the set holds ProxiedPlayer objects.
        if(!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-CONSOLE")));
            return;
        }
        ProxiedPlayer player = (ProxiedPlayer) sender;
        if(!(player.hasPermission("fastbungeereport.command.togglereports"))) {
            player.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-PERMISSIONS")));
            return;
        }
        // A member is removed, which turns notifications back on; a non-member is added, which
        // turns them off.
        if(FastBungeeReport.get().getManager().toggle().contains(player)) {
            FastBungeeReport.get().getManager().toggle().remove(player);
        } else {
            if(!(FastBungeeReport.get().getManager().toggle().contains(player))) {
                FastBungeeReport.get().getManager().toggle().add(player);
            }
        }
        // Membership is read after the change, so a member sees "disabled" and a non-member sees
        // "enabled".
        player.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("REPORT.TOGGLE-REPORTS").replace("<toggle>", FastBungeeReport.get().getManager().toggle().contains(player) ? "disabled" : "enabled")));
    }
}
