/*
 * Drives the menu's online database update from start to end. DownloadServer runs in a child JVM
 * serving a chosen folder, and update reports where each attempt ended. A newer file must be
 * stored both in memory and in the record store, and a second try must find nothing newer. An
 * empty folder, a stopped server and a bad CRC must each end on their own result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The online database update from the menu, against the download server stand-in on the port the JAD names
public class OnlineUpdateTest {
    /**
     * One emulated phone serves both tests, so update always waits until it is back on the menu.
     */
    private static Phone phone;
    private Process server;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for the process to end frees the port before the next test serves on it
            // again.
            server.waitFor();
        }
    }

    private void serve(File folder) throws Exception {
        server = new ProcessBuilder("java", "-cp", "target/test-classes", "DownloadServer", "18080", folder.getPath())
                .inheritIO().start();
        // Gives the server time to bind before the phone connects.
        Thread.sleep(1500);
    }

    // Chooses the update (the first menu item) and waits for the screen it ends on
    private String update() throws Exception {
        phone.press(-5);
        Phone.waitFor(() -> phone.state() == 6 || (Integer) phone.get("OnlineDbScreen", "state") == 10
                || (Integer) phone.get("OnlineDbScreen", "state") == 7 && (Integer) phone.get("OnlineDbScreen", "subState") == 4, 10000);
        String[] texts = (String[]) phone.get("MainCanvas", "texts");
        // The attempt ended on a message screen (state 6), on an error (OnlineDbScreen state 10),
        // or on neither, which means it went back to the menu.
        String shown = phone.state() == 6 ? (String) phone.get("MainCanvas", "messageText")
                : (Integer) phone.get("OnlineDbScreen", "state") == 10 ? (String) phone.get("MainCanvas", "errorText") : "menu";
        if (!shown.equals("menu")) {
            // Dismisses the message or error so that the next update starts from the menu.
            phone.press(-5);
        }
        Phone.waitFor(() -> phone.state() == 0 || (Integer) phone.get("OnlineDbScreen", "state") == 7, 5000);
        // Returns the shown text as its index in texts, for example "899" when it equals
        // texts[899]; a text not in the list gives "-1".
        return shown.equals("menu") ? shown : String.valueOf(Arrays.asList(texts).indexOf(shown));
    }

    @Test
    public void downloadsAStoresANewerDatabaseThenFindsItUpToDate() throws Exception {
        serve(new File("stubs/db"));
        assertEquals("menu", update());
        byte[] file = Files.readAllBytes(new File("stubs/db/RF2010_DB_K800_600K_RU_1").toPath());
        assertEquals(1, phone.get("OnlineDbScreen", "currentVersion"));
        // database may be longer than the file, so only its first file.length bytes are compared.
        assertArrayEquals(file, Arrays.copyOf((byte[]) phone.get("MainCanvas", "database"), file.length));

        // What a second start reads back from the record store
        phone.set("OnlineDbScreen", "currentVersion", 0);
        // Zeroing the version and then reloading shows the version comes back from the "RF10DB"
        // store, not from memory.
        phone.call("MainCanvas", "loadDatabase", false, null, "RF10DB", -2);
        assertEquals(1, phone.get("OnlineDbScreen", "currentVersion"));

        // The folder's newest file is still version 1, so this update ends on text 899.
        assertEquals("899", update());
    }

    @Test
    public void reportsNoDatabaseABadPayloadAndAServerDown() throws Exception {
        File empty = Files.createTempDirectory("db").toFile();
        serve(empty);
        // For an empty folder the f=15 reply names no file, and the phone shows text 897.
        assertEquals("897", update());
        stopServer();
        server = null;
        // With the server gone the request fails and text 898 is shown.
        assertEquals("898", update());

        // A payload whose CRC does not match its bytes
        Object loader = phone.get("OnlineDbScreen", "loader");
        // The fetcher is a private field of the loader, so it is reached by reflection. failed and
        // result are then set as if a fetch had finished with a ten-character result.
        java.lang.reflect.Field fetcher = loader.getClass().getDeclaredField("loader");
        fetcher.setAccessible(true);
        Object http = fetcher.get(loader);
        http.getClass().getField("failed").set(http, false);
        http.getClass().getField("result").set(http, "abcdefghij");
        // decodePayload runs on that result with no server involved, and getStatus reports 40.
        loader.getClass().getMethod("decodePayload").invoke(loader);
        assertEquals(40, loader.getClass().getMethod("getStatus").invoke(loader));
    }
}
