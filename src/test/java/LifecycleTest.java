/*
 * Starts the game once in the emulator and takes it through the MIDlet lifecycle while watching
 * the static musicOn flag and the number of game loop threads. Pausing must turn the music off and
 * keep it off. Starting again must turn it back on without adding a second loop. Choosing the last
 * menu item must leave GloftRF10 and end every loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Start, pause, resume and exit, as the emulator drives the MIDlet
public class LifecycleTest {

    /**
     * Counts the threads whose stack passes through GameCanvas.run, matched by class name because
     * the game's classes live in the emulator's own loader.
     */
    private static int gameLoops() {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        return loops;
    }

    @Test
    public void startsOnTheMenuPausesResumesAndExits() throws Exception {
        Phone phone = new Phone();
        Phone.waitFor(() -> (Boolean) phone.get("MainCanvas", "musicOn"), 5000);
        assertEquals(0, phone.state());
        assertEquals("Update database", ((String[]) phone.get("MainCanvas", "texts"))[0]);
        assertEquals(1, gameLoops());

        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        Phone.waitFor(() -> !(Boolean) phone.get("MainCanvas", "musicOn"), 5000);
        // The sleep gives a late restart of the music time to show before the flag is checked
        // again.
        Thread.sleep(300);
        assertFalse((Boolean) phone.get("MainCanvas", "musicOn"));

        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        Phone.waitFor(() -> (Boolean) phone.get("MainCanvas", "musicOn"), 5000);
        assertEquals(1, gameLoops());

        // Exit is the last item: up from the first
        phone.press(-1);
        phone.press(-5);
        Phone.waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftRF10"), 5000);
        Phone.waitFor(() -> gameLoops() == 0, 2000);
    }
}
