/*
 * Runs a real two-phone match. A BlueCove emulator server in one child JVM acts as the radio, this
 * JVM's Phone hosts, and a second child JVM runs Phone.main to join. The host checks that the
 * joiner's player moved on its screen and then moves its own player. The joiner's printed lines
 * prove it saw that move and, once the host left, a lost connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

// Two phones over the emulated radio: this JVM hosts, a second JVM joins, both move
public class MatchTest {
    private final List<Process> processes = new ArrayList<Process>();

    @After
    public void stop() {
        for (Process p : processes) {
            // Kills every child JVM, including after a failed or timed-out test.
            p.destroyForcibly();
        }
    }

    private Process java(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add("java");
        command.add("-cp");
        // The emulator's classpath, read from a file, plus the test classes, so a child can run
        // the BlueCove server or Phone.
        command.add(new String(Files.readAllBytes(new File("target/emulator.classpath").toPath())).trim() + File.pathSeparator + "target/test-classes");
        command.add("-Dsun.reflect.inflationThreshold=2147483647");
        for (String a : args) {
            command.add(a);
        }
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(p);
        return p;
    }

    @Test
    public void hostAndJoinerMoveTheirPlayersOnBothScreens() throws Exception {
        java("com.intel.bluetooth.rmi.Server", "--port", "18092");
        Thread.sleep(2000);
        String[] radio = {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=18092"};
        for (String property : radio) {
            // The joiner gets the radio settings as -D flags. This JVM sets them as properties,
            // minus the "-D", before its Phone starts, so both phones reach the server on port
            // 18092.
            System.setProperty(property.substring(2, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        Phone host = new Phone();
        host.press(-2);
        host.press(-5);
        Phone.waitFor(() -> host.state() == 2, 5000);
        Process joiner = java(radio[0], radio[1], radio[2], "Phone");
        BufferedReader out = new BufferedReader(new InputStreamReader(joiner.getInputStream()));

        // State 4 on the host means the joiner is in the match; finding and joining may take up to
        // a minute.
        Phone.waitFor(() -> host.state() == 4, 60000);
        String joinerStart = host.selected(1);
        Phone.waitFor(() -> !host.selected(1).equals(joinerStart), 10000);
        host.press(-1);
        String hostMoved = host.selected(0);
        // The joiner held right, so its selected player's x must have grown.
        assertTrue(Integer.parseInt(joinerStart.split(",")[0]) < Integer.parseInt(host.selected(1).split(",")[0]));

        String line;
        // Skips the joiner's other output up to its report line.
        while (!(line = out.readLine()).startsWith("HOST PLAYER AT ")) {
        }
        assertEquals("HOST PLAYER AT " + hostMoved, line);
        host.press(-7);
        while (!(line = out.readLine()).startsWith("SHOWS ")) {
        }
        assertEquals("SHOWS Connection lost", line);
        Phone.waitFor(() -> host.state() == 0, 5000);
    }
}
