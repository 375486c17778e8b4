/*
 * Holds the shared report state and the config-driven checks used by the commands and listeners.
 * The reports map links each reported player to that player's reporters and reasons. newReport
 * adds to it, the disconnect listener removes from it, and reportsMessage pages through it. Every
 * check reads the plugin config on each call instead of caching values. The toggle list is only
 * handed out through its accessor.
 */
package net.solterex.fastbungeereport.manager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.solterex.fastbungeereport.FastBungeeReport;
import net.solterex.fastbungeereport.utils.Color;
import net.solterex.fastbungeereport.utils.CooldownUtils;

public class FastBungeeReportManager {

    private CopyOnWriteArrayList<ProxiedPlayer> reportToggle = new CopyOnWriteArrayList<>();
    /**
     * The inner map is keyed by reporter name, so the same reporter reporting the same player
     * again replaces the earlier reason instead of adding a second entry.
     */
    private ConcurrentHashMap<ProxiedPlayer, ConcurrentHashMap<String, String>> reports = new ConcurrentHashMap<>();

    /**
     * The match is case-insensitive, and an empty configured list blocks no server.
     */
    public boolean isBlockedForCommand(String serverName) {
        for (String string : FastBungeeReport.get().getConfig().getStringList("BLOCKED-SERVERS-FOR.USE-COMMAND-REPORT")) {
            if (string.equalsIgnoreCase(serverName))
                return true;
        }
        return false;
    }

    public boolean isBlockedForNotifyReport(String serverName) {
        for (String string : FastBungeeReport.get().getConfig().getStringList("BLOCKED-SERVERS-FOR.NOTIFY-MESSAGE-REPORT")) {
            if (string.equalsIgnoreCase(serverName))
                return true;
        }
        return false;
    }

    public boolean availableTitle() {
        return FastBungeeReport.get().getConfig().getBoolean("REPORT.TITLE.ENABLED");
    }

    /**
     * Reasons are matched case-insensitively against the configured list.
     */
    public boolean isReason(String reason) {
        for (String listedReason : FastBungeeReport.get().getConfig().getStringList("REPORT.REASONS.LIST")) {
            if (reason.equalsIgnoreCase(listedReason))
                return true;
        }
        return false;
    }

    public void newReport(ProxiedPlayer reported, ProxiedPlayer reporter, String reason) {
        // Each report stores its reporter's reason under the reported player and starts that
        // reporter's cooldown.
        reports.putIfAbsent(reported, new ConcurrentHashMap<>());
        // This uses put, not putIfAbsent, so a repeat report by the same reporter overwrites the
        // stored reason.
        reports.get(reported).put(reporter.getName(), reason);
        CooldownUtils.addCooldown("cooldown", reporter, FastBungeeReport.get().getConfig().getInt("REPORT.COOLDOWN"));
    }

    /**
     * The configured lines are sent in order. The line holding the placeholder is replaced by one
     * clickable entry per reported player on the requested page.
     */
    public void reportsMessage(CommandSender sender, int page) {
        FastBungeeReport.get().getConfig().getStringList("REPORT.REPORTS.LIST").forEach(line -> {
            if (line.contains("<players-reported>")) {
                // Page n shows the entries (n-1)*10 to n*10-1; the reports command passes only
                // pages from 1 up.
                for (int i = (page - 1) * 10; i < (page * 10); i++) {

                    // This return leaves only the current line's lambda, so later config lines are
                    // still sent. With 13 reported players, page 2 shows indexes 10 to 12 and
                    // stops at 13.
                    if (i >= reports.size())
                        return;

                    // Entries follow the key iteration order of the ConcurrentHashMap, which is
                    // not insertion order, so the players on a given page depend on that order.
                    TextComponent text = Color.translate(FastBungeeReport.get().getConfig().getString("REPORT.REPORTS.PLAYERS-REPORTED-FORMAT").replace("<player>", reports.keySet().toArray()[i].toString()));
                    // The hover shows only the first reporter in the inner map's key order, with
                    // that reporter's reason; any other reporters are left out.
                    text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(Color.translate(FastBungeeReport.get().getConfig().getString("REPORT.REPORTS.LIST-HOVER").replace("<newline>", "\n").replace("<server>", ProxyServer.getInstance().getPlayer(reports.keySet().toArray()[i].toString()).getServer().getInfo().getName()).replace("<reason>", reports.get(ProxyServer.getInstance().getPlayer(reports.keySet().toArray()[i].toString())).get(reports.get(ProxyServer.getInstance().getPlayer(reports.keySet().toArray()[i].toString())).keySet().toArray()[0].toString())).replace("<reporter>", reports.get(ProxyServer.getInstance().getPlayer(reports.keySet().toArray()[i].toString())).keySet().toArray()[0].toString()))).create()));
                    text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, FastBungeeReport.get().getConfig().getString("REPORT.HOVER.COMMAND").replace("<server>", ProxyServer.getInstance().getPlayer(reports.keySet().toArray()[i].toString()).getServer().getInfo().getName())));
                    sender.sendMessage(text);
                }
                // This skips sending the placeholder line itself.
                return;
            }
            sender.sendMessage(Color.translate(line.replace("|", "┃").replace("<page>", page + "")));
        });
    }

    /**
     * Accepts what Integer.valueOf reads, so "1.5" and "NaN" are not numbers.
     */
    public boolean isNumber(String number) {
        // A sign is accepted, so "-3" counts as a number, while "2147483648" overflows int and is
        // rejected.
        try {
            Integer.valueOf(number);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public CopyOnWriteArrayList<ProxiedPlayer> toggle() {
        return reportToggle;
    }

    /**
     * This returns the live map, which the listener changes directly.
     */
    public ConcurrentHashMap<ProxiedPlayer, ConcurrentHashMap<String, String>> reports() {
        return reports;
    }




}
