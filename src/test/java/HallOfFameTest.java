/*
 * Runs two local records servers from stubs/, one with the stubbed records and one whose copy has
 * a name a character short, and sends the MIDlet's HTTP through a proxy on this machine. Each
 * download picks its server by setting http.proxyPort and then pressing the pound key on the hall
 * of fame. The test checks the record store: 20 empty entries at first, no change after the
 * malformed answer, the server's records after the good one, and the same picture when the list
 * reopens as Records.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HallOfFameTest extends MidletRunner {
    static Process goodServer, badServer;
    static int goodPort, badPort;

    // the records server stand-in from stubs/, on a free port of this machine
    static Process recordsServer(int port, String data) throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RecordsServer.java", "" + port, data)
                .redirectErrorStream(true).start();
        // Blocks until the server writes its first byte, so it is running before any download; -1
        // would mean it had already exited.
        assertTrue(server.getInputStream().read() >= 0);
        return server;
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for any free port, and the socket closes at the end of the try so
        // that the server can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServersAndMidlet() throws Exception {
        goodPort = freePort();
        goodServer = recordsServer(goodPort, "stubs/records.txt");
        // the same records, one name a character short
        File bad = File.createTempFile("records", ".txt");
        bad.deleteOnExit();
        // ISO-8859-1 maps every byte to one char and back, so only the first COMMANDO changes and
        // all other bytes stay the same.
        Files.write(bad.toPath(), new String(Files.readAllBytes(new File("stubs/records.txt").toPath()), "ISO-8859-1")
                .replaceFirst("COMMANDO", "COMMAND").getBytes("ISO-8859-1"));
        badPort = freePort();
        badServer = recordsServer(badPort, bad.getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        start();
    }

    @AfterClass
    public static void stopServers() {
        goodServer.destroy();
        badServer.destroy();
    }

    static String[] stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Rekorlar", false);
        String[] records = new String[store.getNumRecords()];
        for (int i = 0; i < records.length; i++) {
            // Record IDs start at 1, so record i + 1 fills slot i.
            records[i] = new String(store.getRecord(i + 1));
        }
        store.closeRecordStore();
        return records;
    }

    static void download(int port) {
        System.setProperty("http.proxyPort", "" + port);
        press(POUND);
    }

    @Test
    public void downloadStoresAndShowsTheServersRecords() throws Exception {
        // Scores, on first use: 20 empty entries
        press(DOWN, DOWN, LEFT, FIRE);
        waitFor("the hall of fame", () -> current() == game.scoresCanvas);
        settle();
        String[] empty = new String[20];
        Arrays.fill(empty, "2           00000");
        assertArrayEquals(empty, stored());
        int[] before = picture();

        // an answer that breaks the record layout is not stored
        download(badPort);
        // A rejected answer leaves nothing to wait for, so a fixed pause gives the download time
        // to finish before the store is checked.
        Thread.sleep(3000);
        assertArrayEquals(empty, stored());

        download(goodPort);
        waitFor("the downloaded records", () -> {
            try {
                return stored()[0].equals("0COMMANDOTR119850");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("1NOVICE  US510050", stored()[19]);
        settle();
        int[] after = picture();
        assertFalse(Arrays.equals(before, after));

        // still there the next time the hall of fame opens, as Records
        press(FIRE);
        waitFor("the menu", () -> current() == game.menuCanvas);
        press(RIGHT, FIRE);
        // Records is one to the right of Scores, where the cursor still sits from the first
        // opening.
        waitFor("the records", () -> current() == game.recordsCanvas);
        settle();
        // This is a second HighScoreCanvas instance, so the same picture shows that the records
        // were kept in the store.
        assertArrayEquals(after, picture());
    }
}
