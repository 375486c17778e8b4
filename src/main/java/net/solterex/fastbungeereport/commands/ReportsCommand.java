/*
 * Shows staff the stored reports page by page. With no arguments it asks the manager's
 * reportsMessage for page 1. "page N" first checks the argument count, the number format, that
 * reports exist and that N is within maxPage, and only then hands the page to reportsMessage.
 * maxPage derives the page count from the size of the shared reports map in steps of ten.
 */
package net.solterex.fastbungeereport.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.solterex.fastbungeereport.FastBungeeReport;
import net.solterex.fastbungeereport.utils.Color;

public class ReportsCommand extends Command {

    public ReportsCommand() {
        // Registers "reports" with five aliases; the empty permission means access is checked at
        // the top of execute.
        super("reports", "", "fastbungeereports", "fbreports", "fastbreports", "fbungeereport");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // This permission is checked before any argument is read, and console senders pass if they
        // hold it.
        if(!(sender.hasPermission("fastbungeereport.command.reports"))) {
            sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-PERMISSIONS")));
            return;
        }
        if(args.length == 0) {
            if(FastBungeeReport.get().getManager().reports().isEmpty()) {
                sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-REPORTS")));
                return;
            }
            FastBungeeReport.get().getManager().reportsMessage(sender, 1);
            return;
        }
        // First arguments other than "page" match no branch, so nothing is sent.
        if(args[0].equalsIgnoreCase("page")) {
            // Exactly two arguments are required: "page" and the number.
            if(args.length < 2 || args.length > 2) {
                sender.sendMessage(Color.translate("Usage: /reports page <number>"));
                return;
            }
            // isNumber is checked first so that the Integer.valueOf calls below receive a numeric
            // string.
            if(!(FastBungeeReport.get().getManager().isNumber(args[1]))) {
                sender.sendMessage(Color.translate("The page " + args[1] + " is not valid."));
                return;
            }
            // Emptiness is checked before the range because maxPage returns 0 for 0 reports, and
            // every page would then fail as "max page is #0".
            if(FastBungeeReport.get().getManager().reports().isEmpty()) {
                sender.sendMessage(Color.translate(FastBungeeReport.get().getConfig().getString("OTHERS.NO-REPORTS")));
                return;
            }

            // Pages run from 1 to maxPage(): with 15 reports, pages 1 and 2 pass, and 0 and 3 fail.
            if(Integer.valueOf(args[1]) < 1 || Integer.valueOf(args[1]) > maxPage()) {
                sender.sendMessage(Color.translate("The max page is #"+maxPage()+"."));
                return;
            }

            FastBungeeReport.get().getManager().reportsMessage(sender, Integer.valueOf(args[1]));
        }
    }

    /**
     * Maps size to pages in steps of ten: 9 and 10 give 1, 15 gives 2, 105 gives 11.
     */
    private int maxPage() {
        // Exact multiples divide evenly: 20 gives 2, and 0 gives 0.
        if(FastBungeeReport.get().getManager().reports().size() % 10 == 0) {
            return FastBungeeReport.get().getManager().reports().size() / 10;
        }
        // For sizes below 100 that are not multiples of ten, the ladder returns the next tens
        // bucket; 37 gives 4.
        if(FastBungeeReport.get().getManager().reports().size() < 10) {
            return 1;
        }
        if(FastBungeeReport.get().getManager().reports().size() < 20) {
            return 2;
        }
        if(FastBungeeReport.get().getManager().reports().size() < 30) {
            return 3;
        }
        if(FastBungeeReport.get().getManager().reports().size() < 40) {
            return 4;
        }
        if(FastBungeeReport.get().getManager().reports().size() < 50) {
            return 5;
        }
        if(FastBungeeReport.get().getManager().reports().size() < 60) {
            return 6;
        }
        if(FastBungeeReport.get().getManager().reports().size() < 70) {
            return 7;
        }
        if(FastBungeeReport.get().getManager().reports().size() < 80) {
            return 8;
        }
        if(FastBungeeReport.get().getManager().reports().size() < 90) {
            return 9;
        }
        if(FastBungeeReport.get().getManager().reports().size() < 100) {
            return 10;
        }
        // At 100 and above, non-multiples round up by integer division plus one: 123 gives 12 + 1
        // = 13.
        return FastBungeeReport.get().getManager().reports().size() / 10 + 1;
    }
}
