/*
 * Integration tests that copy the packed plugin jar, whose path comes from the plugin.jar system
 * property, into a temporary plugins folder and start StandInProxy on it once for the whole class.
 * Each test drives the proxy with the text lines it understands (join, switch, quit, tab and slash
 * commands), and every message any player or the console receives is printed into one shared
 * buffer. run resets that buffer, feeds the lines and returns the text with colour codes stripped.
 * Players joined in a test quit after it, but the plugin stays loaded for all tests, so each test
 * uses its own player names.
 */
package net.solterex.fastbungeereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInProxy;

/**
 * The plugin's jobs, typed into the stand-in proxy that loads the packed jar.
 */
public class FastBungeeReportIT {

    /**
     * Receives every line the proxy prints; the PrintStream made from it autoflushes, so each
     * println is in the buffer as soon as handle returns.
     */
    private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Names from this test's join lines, so quitAll can make each of them leave.
     */
    private static final List<String> joined = new ArrayList<>();
    private static StandInProxy proxy;
    private static File dataFolder;

    @BeforeClass
    public static void start() throws Exception {
        Path plugins = Files.createTempDirectory("plugins");
        File jar = new File(System.getProperty("plugin.jar"));
        Files.copy(jar.toPath(), plugins.resolve(jar.getName()));
        // UTF-8 here must match the decoding in output, or characters such as § and ┃ would not
        // survive the round trip.
        proxy = new StandInProxy(plugins.toFile(), new PrintStream(buffer, true, "UTF-8"));
        // BungeeCord names a plugin's data folder after the plugin, so this is where onEnable
        // writes config.yml.
        dataFolder = plugins.resolve("FastBungeeReport").toFile();
    }

    @After
    public void quitAll() {
        // Each quit fires a disconnect event in the plugin, which also drops reports on that
        // player, as quitDropsReports shows.
        joined.forEach(name -> proxy.handle("quit " + name));
        joined.clear();
    }

    /** Runs the lines, and answers what they printed, colour codes left out. */
    private static String run(String... lines) {
        // Reset so the returned text holds only this call's lines; output() alone does not reset
        // and so also shows what delayed tasks print later.
        buffer.reset();
        for (String line : lines) {
            if (line.startsWith("join ")) {
                joined.add(line.split(" ")[1]);
            }
            proxy.handle(line);
        }
        return output();
    }

    private static String output() {
        // "§." removes the section sign and the one code character after it, so "§aYou reported"
        // becomes "You reported"; the buffer itself keeps the codes.
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8).replaceAll("§.", "");
    }

    private static void assertHas(String out, String... lines) {
        for (String line : lines) {
            // Matching line plus a newline checks the message ends with the given text, so
            // "[console] There are no reports." does not pass on a longer line that merely
            // contains it.
            assertTrue("missing " + line + " in\n" + out, out.contains(line + "\n"));
        }
    }

    private static int count(String out, String part) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts:
        // "x,y," split on "," gives 3 pieces, that is 2 matches.
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void startWritesConfigAndRegistersCommands() {
        // The file exists because start() already enabled the plugin, before any test ran.
        assertTrue(new File(dataFolder, "config.yml").isFile());
        // The console is refused the two player-only commands but may list reports.
        assertHas(run("console /report", "console /reports", "console /togglereport"),
                "[console] Only players can use this command.", "[console] There are no reports.", "[console] Only players can use this command.");
    }

    @Test
    public void bannerShowsVersionAndDownloadLink() {
        String out = run("console /breport");
        assertTrue(out, out.contains("in version 1.0."));
        // The hover and click parts come from show in the proxy, printed after the banner's text.
        assertTrue(out, out.contains("{hover: Click to download.} {click: open_url https://www.spigotmc.org/"));
    }

    @Test
    public void reportTellsReporterAndStaff() {
        String out = run("join ann survival fastbungeereport.command.report", "join eve survival",
                "join staff1 lobby fastbungeereport.notify-reports", "join staff2 auth fastbungeereport.notify-reports",
                "ann /report eve hack");
        assertHas(out, "[ann] You reported eve.", "[ann] The staff have been told.",
                "[staff1] title: eve reported | by ann: hack ",
                "[staff1] ann reported eve on survival {hover: Reported by ann\\nfrom survival\\nClick to go to the server.} {click: run_command /server survival}");
        // staff2 holds the notify permission but is on auth, and gets neither the title nor the
        // chat notice.
        assertFalse(out, out.contains("[staff2]"));
        // The config's &a reaches the player as a chat colour, not as text.
        assertTrue(new String(buffer.toByteArray(), StandardCharsets.UTF_8).contains("§aYou reported"));
    }

    @Test
    public void reportAgainAtOnceIsOnCooldown() {
        String out = run("join cid survival fastbungeereport.command.report", "join fay survival",
                "cid /report fay hack", "cid /report fay spam", "console /reports");
        // (?s) lets .* cross lines; 5\d accepts 50 to 59 seconds left, since the seconds remaining
        // can drop by one during the test.
        assertTrue(out, out.matches("(?s).*\\[cid\\] Wait 5\\d seconds before you report again\\.\n.*"));
        // Only the first report is listed; the reason keeps a trailing space after "hack".
        assertTrue(out, out.contains("Reason: hack \\nReporter: cid}"));
    }

    @Test
    public void secondReporterIsStoredAndOnCooldown() {
        String out = run("join gus survival fastbungeereport.command.report", "join hal survival fastbungeereport.command.report",
                "join ida survival", "gus /report ida hack", "hal /report ida spam", "hal /report ida spam", "console /reports");
        // hal's first report puts him on cooldown, so his second try is refused.
        assertTrue(out, out.contains("[hal] Wait "));
        // Two reporters on the same player still give one list entry.
        assertEquals(out, 1, count(out, "[console] - ida "));
    }

    @Test
    public void reportRefusals() {
        String out = run("join jon survival fastbungeereport.command.report", "join kim survival", "join lee auth fastbungeereport.command.report",
                "kim /report jon hack", "lee /report jon hack", "jon /report", "jon /report zed hack", "jon /report jon hack",
                "jon /report kim", "jon /report kim lol");
        // Each refusal comes from a different check: kim lacks the permission, lee is on auth,
        // then missing arguments, an offline target, himself, no reason and a reason the config
        // does not know.
        assertHas(out, "[kim] You don't have permission to do this.", "[lee] You can't report on auth.",
                "[jon] Usage: /report <player> <reason>", "[jon] The player zed is not online.", "[jon] You can't report yourself.",
                "[jon] Give a reason to report kim.", "[jon] Unknown reason.");
        // None of the refused attempts stored a report.
        assertHas(run("console /reports"), "[console] There are no reports.");
    }

    @Test
    public void listShowsTenReportsAPage() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            lines.add("join p" + i + " survival fastbungeereport.command.report");
        }
        for (int i = 0; i < 12; i++) {
            // (i + 1) % 12 makes p11 report p0, so each of the twelve players is reported once,
            // each by another player.
            lines.add("p" + i + " /report p" + (i + 1) % 12 + " hack");
        }
        // Only the two pages read below are checked; this output is thrown away.
        run(lines.toArray(new String[0]));
        String first = run("console /reports page 1");
        String second = run("console /reports page 2");
        // Page 1 holds ten entries, each with a click to the reported player's server.
        assertEquals(first, 10, count(first, "{click: run_command /server survival}"));
        assertEquals(second, 2, count(second, "{hover: Server: survival\\nReason: hack \\nReporter: p"));
        for (int i = 0; i < 12; i++) {
            // Each player shows up in exactly one entry over both pages, so nothing is repeated or
            // lost between pages.
            assertEquals("p" + i, 1, count(first + second, "] - p" + i + " {"));
        }
    }

    @Test
    public void listRefusals() {
        // With no reports, both the plain list and an explicit page give the same answer.
        assertHas(run("console /reports", "console /reports page 1"), "[console] There are no reports.");
        String out = run("join max survival fastbungeereport.command.report", "join ned survival",
                "max /report ned hack", "console /reports page", "console /reports page 1.5", "console /reports page 3", "console /reports");
        // With one report there is one page, so page 3 is past the end; "page" alone gives the
        // usage and 1.5 is not a whole number.
        assertHas(out, "[console] Usage: /reports page <number>", "[console] The page 1.5 is not valid.",
                "[console] The max page is #1.", "[console] Reports ┃ page 1");
    }

    @Test
    public void toggleMutesNotices() {
        String out = run("join oli survival fastbungeereport.command.report", "join pat survival fastbungeereport.command.report",
                "join ray survival", "join sue lobby fastbungeereport.notify-reports fastbungeereport.command.togglereports",
                "sue /togglereport", "oli /report ray hack");
        // sue toggles off before the report, so the title assertion below checks the mute.
        assertHas(out, "[sue] Report notifications disabled.");
        assertFalse(out, out.contains("[sue] title"));
        // pat reports instead of oli, who would still be on cooldown from the report above.
        out = run("sue /togglereport", "pat /report ray spam");
        assertHas(out, "[sue] Report notifications enabled.", "[sue] title: ray reported | by pat: spam ");
    }

    @Test
    public void tabSuggestsPlayers() {
        run("join alice lobby", "join albert lobby", "join bob lobby");
        // Prefix "al" gives both names starting with it, in join order, and not bob.
        assertHas(run("tab bob /report al"), "[bob] suggestions: alice, albert");
        // The match ignores case, and /breport also suggests players.
        assertHas(run("tab bob /breport AL"), "[bob] suggestions: alice, albert");
        // The plugin adds nothing for a command that is not its own.
        assertHas(run("tab bob /msg al"), "[bob] suggestions: ");
    }

    @Test
    public void removeReport() {
        String out = run("join tom survival fastbungeereport.command.report", "join uma survival",
                "join vic survival fastbungeereport.command.remove", "tom /report uma hack",
                "tom /breport remove uma", "vic /breport remove", "vic /breport delete uma", "vic /breport remove uma");
        // tom lacks the remove permission; vic's second remove finds nothing left to remove.
        assertHas(out, "[tom] You don't have permission to do this.", "[vic] Usage: /breport remove <player>",
                "[vic] The report of uma has been removed.", "[vic] The player uma has no report.");
    }

    @Test
    public void clearReports() {
        String out = run("join wes survival fastbungeereport.command.report", "join xia survival",
                "wes /report xia hack", "console /breport clear", "console /breport clear");
        // The second clear finds the list already empty.
        assertHas(out, "[console] All reports have been cleared.", "[console] There are no reports.");
    }

    @Test
    public void reloadReadsConfigAgain() throws Exception {
        File config = new File(dataFolder, "config.yml");
        String original = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        try {
            // Edits the file on disk only; nothing changes until the reload below.
            Files.write(config.toPath(), original.replace("There are no reports.", "Nothing reported.").getBytes(StandardCharsets.UTF_8));
            assertHas(run("console /breport reload", "console /reports"), "[console] Nothing reported.");
        } finally {
            Files.write(config.toPath(), original.getBytes(StandardCharsets.UTF_8));
            // Restoring and reloading in finally keeps later tests on the original text even when
            // the assertion fails.
            run("console /breport reload");
        }
    }

    @Test
    public void staffNoticeOnStaffServer() throws Exception {
        run("join yan survival fastbungeereport.command.report", "join zoe survival", "yan /report zoe hack",
                "join mod1 lobby fastbungeereport.notify-reports", "join mod2 lobby fastbungeereport.notify-reports", "join guest lobby",
                "switch mod1 staff", "switch mod2 survival", "switch guest staff");
        // The notice on switching to staff comes from a scheduled task on the proxy's task thread;
        // the wait gives it time to print before output() reads the buffer.
        Thread.sleep(3500);
        String out = output();
        assertHas(out, "[mod1] Hello mod1, there are 1 reports.", "[mod1] Use /reports to see them.");
        // mod2 moved to survival rather than staff, and guest lacks the notify permission.
        assertFalse(out, out.contains("[mod2]") || out.contains("[guest]"));
    }

    @Test
    public void quitDropsReports() {
        assertHas(run("join abe survival fastbungeereport.command.report", "join bea survival",
                "abe /report bea hack", "quit bea", "console /reports"), "[console] There are no reports.");
    }
}
