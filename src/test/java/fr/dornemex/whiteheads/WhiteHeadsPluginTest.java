/*
 * Runs the WhiteHeads plug-in from target/classes inside the in-process Server, then checks what
 * it prints and the files it keeps under plugins/WhiteHeads in a temporary folder. Each test first
 * writes the YAML files it needs and then calls start, which loads and enables the plug-in. Lines
 * of input go through run, which returns only the output of that batch. Saved lists and logs are
 * read back with read and logs. stopServer disables the plug-in after every test.
 */
package fr.dornemex.whiteheads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Each test runs the plug-in jar's classes in the stand-in server, through its lines of input. */
class WhiteHeadsPluginTest {

    /**
     * UUIDs are kept as strings so the same value can go into list files, into join lines and into
     * expected output.
     */
    private static final String ADMIN = "00000001-0000-0000-0000-000000000000";
    private static final String BOB = "00000002-0000-0000-0000-000000000000";
    private static final String CARL = "00000003-0000-0000-0000-000000000000";

    @TempDir
    File root;

    /**
     * Shared by start, which prints into it, and run, which empties it before each batch.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @AfterEach
    void stopServer() {
        // Some tests have already stopped this server. Server.stop returns early once its main
        // thread is shut down, so the plug-in is not disabled twice.
        server.stop();
    }

    private File data(String file) {
        return new File(root, "plugins/WhiteHeads/" + file);
    }

    private void write(String file, String text) throws IOException {
        // The plug-in folder does not exist before the first start, so it is made here and files
        // can be written before loading.
        data(file).getParentFile().mkdirs();
        Files.writeString(data(file).toPath(), text);
    }

    private String read(String file) throws IOException {
        return Files.readString(data(file).toPath());
    }

    private void start() throws Exception {
        server = new Server(root, new PrintStream(out, true, StandardCharsets.UTF_8));
        // load reads plugin.yml from this folder, so the main classes must be compiled before the
        // tests run.
        server.load(new File("target/classes"));
    }

    /** Starts with ADMIN white and an operator, online as Admin. */
    private void startWithAdmin() throws Exception {
        write("whiteHeads.yml", ADMIN + ": staff\n");
        start();
        run("op Admin", "join Admin " + ADMIN + " 127.0.0.2");
    }

    private String run(String... lines) {
        // Clearing first keeps the output of earlier lines, such as startWithAdmin's join, out of
        // the result.
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> logs(String file) throws IOException {
        // Log files hold a top-level logs list of maps, and the tests read each map's uuid and
        // message keys.
        return (List<Map<String, Object>>) new Yaml().<Map<String, Object>>load(read(file)).get("logs");
    }

    @Test
    void enableLoadsValidEntriesAndDisableWritesThemBack() throws Exception {
        // Two entries the list must not show: a key that is not a UUID, and a UUID whose value is
        // the number 5 rather than text.
        write("whiteHeads.yml", ADMIN + ": staff\nnot_a_key: x\n" + BOB + ": 5\n");
        write("whiteIps.yml", "'127_0_0_9': home\n");
        start();
        for (String file : List.of("config.yml", "messages.yml", "redHeads.yml", "redIps.yml")) {
            assertTrue(data(file).exists(), file);
        }
        String list = run("op Admin", "join Admin " + ADMIN + " 127.0.0.2", "Admin /white list");
        assertTrue(list.contains("- " + ADMIN + " : staff"), list);
        assertFalse(list.contains("not.a.key") || list.contains(BOB), list);
        // CARL is on no head list, so this join can only pass through the IP list entry for
        // 127.0.0.9.
        assertTrue(run("join Ip " + CARL + " 127.0.0.9").contains("Ip joined"));

        server.stop();
        // After disabling, the file holds only the valid entry, so the two rejected lines were
        // dropped when it was saved.
        assertEquals(ADMIN + ": staff\n", read("whiteHeads.yml"));
        assertEquals("'127_0_0_9': home\n", read("whiteIps.yml"));
    }

    @Test
    void loginGateLetsWhiteInAndKeepsRedAndOthersOut() throws Exception {
        write("whiteHeads.yml", ADMIN + ": staff\n00000007-0000-0000-0000-000000000000: staff\n");
        // IPv6 keys are written in the full form that InetAddress gives for the short address in
        // the join lines, so 2001:db8::2 matches 2001:db8:0:0:0:0:0:2.
        write("whiteIps.yml", "'127_0_0_10': home\n'2001:db8:0:0:0:0:0:2': home\n");
        write("redHeads.yml", BOB + ": griefer\n");
        write("redIps.yml", "'127_0_0_20': spam\n'2001:db8:0:0:0:0:0:1': spam\n");
        start();
        // Trace: A has a white UUID and B a white IP, so both join. C has a white IP but a red
        // UUID, and D a red IP, so both are banned. E is on no list and hits the white list. F has
        // a white UUID but a red IPv6 address and is banned, which shows red outranks white. G
        // joins by its white IPv6 address.
        assertEquals("A joined\nB joined\n"
                + "C was refused: KICK_BANNED: \u00A7cYou are banned from this server.\n"
                + "D was refused: KICK_BANNED: \u00A7cYou are banned from this server.\n"
                + "E was refused: KICK_WHITELIST: \u00A7cYou are not on the white list.\n"
                + "F was refused: KICK_BANNED: \u00A7cYou are banned from this server.\nG joined\n",
                run("join A " + ADMIN + " 127.0.0.2",
                        "join B " + CARL + " 127.0.0.10",
                        "join C " + BOB + " 127.0.0.10",
                        "join D 00000004-0000-0000-0000-000000000000 127.0.0.20",
                        "join E 00000005-0000-0000-0000-000000000000 127.0.0.2",
                        "join F 00000007-0000-0000-0000-000000000000 2001:db8::1",
                        "join G 00000006-0000-0000-0000-000000000000 2001:db8::2"));
    }

    @Test
    void cooldownRefusesQuickRetriesAndPutsTheUuidOnTheRedList() throws Exception {
        // With a limit of 2, the first join passes and the two quick retries are refused for
        // cooldown. Reaching the second refusal puts the UUID on the red list, so the fourth join
        // is banned.
        write("config.yml", "COOLDOWN_TRIES_AUTORED: 2\n");
        write("whiteHeads.yml", ADMIN + ": staff\n");
        start();
        String join = "join A " + ADMIN + " 127.0.0.2";
        String cooldown = "A was refused: KICK_OTHER: \u00A7cToo soon: wait before logging in again.\n";
        assertEquals("A joined\n" + cooldown + cooldown, run(join, join, join));
        assertTrue(read("redHeads.yml").contains(ADMIN + ": excessive login attempts on cooldown"));
        assertTrue(run(join).contains("KICK_BANNED"));
    }

    @Test
    void loginIsRecordedWithNameIpHostAndRealIp() throws Exception {
        startWithAdmin();
        Map<String, Object> last = logs("log_LOGINS.yml").get(1);
        assertEquals(ADMIN, last.get("uuid"));
        // The addresses print with a leading slash because InetAddress.toString has no host name
        // for an address made from a literal. HOST is the fixed host name that Server.join passes.
        assertEquals("NAME: Admin IP: /127.0.0.2 HOST: localhost:25565 REALIP: /127.0.0.2", last.get("message"));
    }

    @Test
    void whiteAddRemoveAndList() throws Exception {
        write("whiteIps.yml", "'127_0_0_5': home\n");
        startWithAdmin();
        run("join Bob " + BOB + " 127.0.0.5");
        // Trace: add Bob with no role gives default; Carl is not online; add with no player prints
        // the usage.
        assertEquals("to Admin: \u00A7aBob is on the white list as default.\n"
                + "to Admin: \u00A7cThat player is not online.\n"
                + "to Admin: \u00A7eUsage: /white add <player> [role]\n",
                run("Admin /white add Bob", "Admin /white add Carl", "Admin /white add"));
        assertTrue(read("whiteHeads.yml").contains(BOB + ": default"));
        // Adding an entry again with a role replaces the stored role, as the list shows.
        run("Admin /white add Bob builder");
        assertTrue(run("Admin /white list").contains("- " + BOB + " : builder"));

        // The second remove of the same UUID reports that it is not on the list.
        assertEquals("to Admin: \u00A7a" + BOB + " is off the white list.\n"
                + "to Admin: \u00A7c" + BOB + " is not on the white list.\n",
                run("Admin /white remove " + BOB, "Admin /white remove " + BOB));
        assertFalse(read("whiteHeads.yml").contains(BOB));
        run("Admin /white remove " + ADMIN);
        // Removing the last entry makes list print the empty message instead of a heading.
        assertEquals("to Admin: \u00A7eThe white list is empty.\n", run("Admin /white list"));
    }

    @Test
    void whiteStopOpensTheGateUntilStartOrTimeout() throws Exception {
        startWithAdmin();
        assertTrue(run("Admin /white start").contains("already on"));
        // With no config entry, stop reports a 10-minute window, during which Bob gets in with no
        // list entry.
        assertTrue(run("Admin /white stop").contains("off for 10 minutes"));
        assertTrue(run("join Bob " + BOB + " 127.0.0.3").contains("Bob joined"));
        assertTrue(run("Admin /white start").contains("The white list is on."));
        assertTrue(run("join Carl " + CARL + " 127.0.0.3").contains("KICK_WHITELIST"));

        server.stop();
        // With a limit of 0 minutes, the gate is expected to be closed again by the next join
        // after stop.
        write("config.yml", "WHITE_MAX_OFFLINE_IN_MINUTES: 0\n");
        startWithAdmin();
        run("Admin /white stop");
        assertTrue(run("join Dan 00000004-0000-0000-0000-000000000000 127.0.0.3").contains("KICK_WHITELIST"));
    }

    @Test
    void whiteHelpOpensTheThreePageBook() throws Exception {
        startWithAdmin();
        String book = run("Admin /white help");
        assertTrue(book.startsWith("Admin reads \"WhiteHeads Help\""), book);
        assertTrue(book.contains("--- page 3 ---") && !book.contains("--- page 4 ---"), book);
        // With no config entry, the help book shows a tries limit of 10, coloured with
        // section-sign code 3.
        assertTrue(book.contains("AutoRed tries limit: \u00A7310"), book);
    }

    @Test
    void redAddRemoveAndList() throws Exception {
        startWithAdmin();
        // Trace: red add takes a raw UUID and a comment; without the comment it prints the usage;
        // list shows a red heading, then the entry.
        assertEquals("to Admin: \u00A7c" + BOB + " is on the red list: griefer\n"
                + "to Admin: \u00A7eUsage: /red add <uuid> <comment>\n"
                + "to Admin: \u00A7cRed list:\nto Admin: - " + BOB + " : griefer\n",
                run("Admin /red add " + BOB + " griefer", "Admin /red add " + CARL, "Admin /red list"));
        assertEquals(BOB + ": griefer\n", read("redHeads.yml"));
        assertEquals("to Admin: \u00A7a" + BOB + " is off the red list.\n"
                + "to Admin: \u00A7c" + BOB + " is not on the red list.\n"
                + "to Admin: \u00A7eThe red list is empty.\n",
                run("Admin /red remove " + BOB, "Admin /red remove " + BOB, "Admin /red list"));
    }

    @Test
    void consoleAndPlayersWithoutPermissionAreRefused() throws Exception {
        write("whiteIps.yml", "'127_0_0_5': home\n");
        startWithAdmin();
        run("join Bob " + BOB + " 127.0.0.5");
        // A line that starts with / runs as the console, which the plug-in refuses. Bob is not an
        // operator, so he has no permission.
        assertEquals("to console: This command can only be used by players.\n"
                + "to Bob: You do not have the permission.\n",
                run("/white add Bob", "Bob /red add " + CARL + " x"));
        // The refused command must leave the red list file untouched.
        assertFalse(read("redHeads.yml").contains(CARL));
    }

    @Test
    void tabCompletesSubCommandsOnlinePlayersAndStoredUuids() throws Exception {
        write("whiteIps.yml", "'127_0_0_5': home\n");
        write("redHeads.yml", BOB + ": griefer\n");
        startWithAdmin();
        run("join Bea " + CARL + " 127.0.0.5");
        // Trace: re completes to remove. The trailing space after /red asks for the next word, so
        // all four sub-commands come back. add B lists online names starting with B, which is only
        // Bea. red remove offers the UUIDs on the red list.
        assertEquals("suggestions: remove\nsuggestions: help add remove list\n"
                + "suggestions: Bea\nsuggestions: " + BOB + "\n",
                run("tab Admin /white re", "tab Admin /red ", "tab Admin /white add B", "tab Admin /red remove "));
    }

    @Test
    void editingAListFileOnDiskChangesWhoIsLetIn() throws Exception {
        startWithAdmin();
        assertTrue(run("join Bob " + BOB + " 127.0.0.7").contains("KICK_WHITELIST"));
        write("whiteIps.yml", "'127_0_0_7': friend\n");
        String joined = "";
        // The file is re-read from disk, so the loop tries every 100 ms, at most 50 times. Each
        // try uses a new name and UUID, such as 00000010-0000-0000-0000-000000000000 for i = 10,
        // which keeps retries from hitting the per-UUID cooldown.
        for (int i = 10; i < 60 && !joined.contains("joined"); i++) {
            Thread.sleep(100);
            joined = run("join P" + i + " 000000" + i + "-0000-0000-0000-000000000000 127.0.0.7");
        }
        assertTrue(joined.contains("joined"), joined);
    }

    @Test
    void actionsAreAppendedToTheLogWhichRotatesPastItsLimit() throws Exception {
        startWithAdmin();
        run("Admin /red add " + BOB + " griefer", "Admin /red remove " + BOB);
        List<Map<String, Object>> entries = logs("log_ACTIONS.yml");
        // Each red command appends one entry, in the order the commands ran.
        assertEquals(2, entries.size());
        assertEquals("Added to redHeads with comment: griefer", entries.get(0).get("message"));
        assertEquals("Removed from redHeads", entries.get(1).get("message"));

        // A comment line of just over 1 MiB (1,048,578 bytes) puts the log past its limit before
        // the next action is appended.
        write("log_ACTIONS.yml", "#" + "x".repeat(1024 * 1024) + "\n");
        run("Admin /white remove " + ADMIN);
        assertTrue(data("log_ACTIONS.yml.backup").length() > 1024 * 1024);
        // The oversized file was moved to the backup, and the new log holds only the remove entry.
        assertEquals(1, logs("log_ACTIONS.yml").size());
    }
}
