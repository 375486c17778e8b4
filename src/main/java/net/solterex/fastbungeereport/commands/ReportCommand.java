/*
 * Lets a player report another online player. execute runs guards in a fixed order: sender is a
 * player, permission, cooldown, blocked server, target given, target online, not self, reason
 * given and allowed. Each failed guard sends its config message and returns. When all pass, it
 * joins the reason, stores the report through the manager's newReport and confirms to the
 * reporter. It then notifies every online player who has the notify permission, is not in the
 * manager's toggle set and is not on a blocked server, with an optional title and clickable chat
 * lines.
 */
package net.solterex.fastbungeereport.commands;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.solterex.fastbungeereport.FastBungeeReport;
import net.solterex.fastbungeereport.utils.Color;
import net.solterex.fastbungeereport.utils.CooldownUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

public class ReportCommand extends Command {

    public ReportCommand() {
        // Registers "report" with the alias "reportar" and an empty permission; the permission is
        // checked inside execute.
        super("report", "", "reportar");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Only players can report, because the reporter's name and current server are used below.
        if(!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-CONSOLE")));
            return;
        }
        ProxiedPlayer player = (ProxiedPlayer) sender;
        if(!sender.hasPermission("fastbungeereport.command.report")) {
            sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-PERMISSIONS")));
            return;
        }
        // Cooldown state is keyed by "cooldown" and the player. The remaining value goes to
        // DurationFormatUtils as milliseconds: 90000 prints as "1 minute 30 seconds", with leading
        // and trailing zero units dropped.
        if(CooldownUtils.isOnCooldown("cooldown", player)) {
            player.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.COOLDOWN").replace("<cooldown>", DurationFormatUtils.formatDurationWords(CooldownUtils.getCooldownForPlayerLong("cooldown", player), true, true))));
            return;
        }
        // The command is refused on a server in the blocked list.
        if(FastBungeeReport.get().getManager().isBlockedForCommand(player.getServer().getInfo().getName())) {
            // The reporter's raw server name fills <server>.
            sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-SERVER").replace("<server>", player.getServer().getInfo().getName())));
            return;
        }
        // Each configured usage line is sent as its own message.
        if (args.length == 0) {
            FastBungeeReport.get().getConfig().getStringList("REPORT.USAGE.INCORRECT").forEach(string -> sender.sendMessage(Color.translate(string)));
            return;
        }
        // getPlayer is looked up again in each check. Null means no connected player has that
        // name, and isConnected also rejects a player who is leaving.
        if(ProxyServer.getInstance().getPlayer(args[0]) == null || !(ProxyServer.getInstance().getPlayer(args[0]).isConnected())) {
            player.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-ONLINE").replace("<target>", args[0])));
            return;
        }
        // This compares references: the same ProxiedPlayer object means the player is reporting
        // themselves.
        if(ProxyServer.getInstance().getPlayer(args[0]) == player) {
            player.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-YOURSELF")));
            return;
        }
        // A target was given but no reason.
        if(args.length == 1) {
            FastBungeeReport.get().getConfig().getStringList("REPORT.USAGE.NO-REASON").forEach(string -> sender.sendMessage(Color.translate(string.replace("<target>", args[0]))));
            return;
        }
        // With custom reasons off, only the first reason word, args[1], must pass isReason, and
        // later words are not checked. With custom reasons on, any text is accepted.
        if(!(FastBungeeReport.get().getConfig().getBoolean("REPORT.REASONS.USE-CUSTOM-REASON")) && !FastBungeeReport.get().getManager().isReason(args[1])) {
            FastBungeeReport.get().getConfig().getStringList("REPORT.USAGE.UNKNOWN-REASON").forEach(string -> sender.sendMessage(Color.translate(string)));
            return;
        }

        ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
        // For args {"Steve","hacking","fly"} the loop builds "hacking fly " with a trailing space,
        // and that exact string is stored and substituted everywhere.
        String reason = "";
        for(int i = 1; i < args.length; i++) {
            reason += args[i] + " ";
        }
        // The report is stored before any staff notification is sent.
        FastBungeeReport.get().getManager().newReport(target, player, reason);
        FastBungeeReport.get().getConfig().getStringList("REPORT.USAGE.SUCCESSFULLY").forEach(string -> player.sendMessage(Color.translate(string.replace("<target>", target.getName()))));
        for(ProxiedPlayer staffPlayer : ProxyServer.getInstance().getPlayers()) {
            // Membership in the toggle set means the player has switched notifications off.
            if(staffPlayer.hasPermission("fastbungeereport.notify-reports") && !FastBungeeReport.get().getManager().toggle().contains(staffPlayer)) {
                // The server name is lowercased here, while the command check above passes it
                // unchanged.
                if(FastBungeeReport.get().getManager().isBlockedForNotifyReport(staffPlayer.getServer().getInfo().getName().toLowerCase())) {
                    continue;
                }
                // availableTitle gates only the title; the chat lines below are sent either way.
                if(FastBungeeReport.get().getManager().availableTitle()) {
                    // Colour codes are translated before the placeholders are filled, so an &
                    // inside a name or reason stays literal text.
                    Title reportTitle = ProxyServer.getInstance().createTitle()
                            .title(new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', FastBungeeReport.get().getConfig().getString("REPORT.TITLE.LINES.1")).replace("<player>", player.getName()).replace("<target>", target.getName()).replace("<reason>", reason)).create())
                            .subTitle(new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', FastBungeeReport.get().getConfig().getString("REPORT.TITLE.LINES.2")).replace("<player>", player.getName()).replace("<target>", target.getName()).replace("<reason>", reason)).create());
                    staffPlayer.sendTitle(reportTitle);
                }
                // reason is reassigned in the loop above, so a final copy is needed for the lambda
                // to capture.
                String finalReason = reason;
                // Each configured notify line becomes its own hoverable, clickable component.
                FastBungeeReport.get().getConfig().getStringList("REPORT.NOTIFY-MESSAGE").forEach(string -> {
                    string = string.replace("<player>", player.getName());
                    string = string.replace("<target>", target.getName());
                    // <server> in the chat line is the target's server, while the hover text below
                    // shows the reporter's server.
                    string = string.replace("<server>", target.getServer().getInfo().getName());
                    string = string.replace("<reason>", finalReason);

                    TextComponent clickText = Color.translate(string);
                    // <line> becomes a newline, so the hover text can span several rows.
                    clickText.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', FastBungeeReport.get().getConfig().getString("REPORT.HOVER.MESSAGE")).replace("<line>", "\n").replace("<player>", player.getName()).replace("<server>", player.getServer().getInfo().getName())).create()));
                    // The target's server name fills the configured command. If the command is
                    // "/server <server>" and the target is on "lobby", clicking runs "/server
                    // lobby".
                    clickText.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, FastBungeeReport.get().getConfig().getString("REPORT.HOVER.COMMAND").replace("<server>", target.getServer().getInfo().getName())));
                    staffPlayer.sendMessage(clickText);
                });
            }
        }
    }
}
