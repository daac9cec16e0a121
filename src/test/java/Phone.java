import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started from its JAD in MicroEmulator, in this JVM, as a phone starts it. The MIDlet's
 * classes live in the emulator's MIDlet class loader, so their statics are reached by name.
 */
public class Phone {
    public final MIDlet midlet;

    public Phone() throws Exception {
        Headless.main(new String[] {new File("target/GloftRF10.jad").toURI().toString()});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftRF10"), 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> get("MainCanvas", "texts") != null, 10000);
    }

    public Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public Object get(String type, String field) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public void set(String type, String field, Object value) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public Object call(String type, String method, Object... args) throws Exception {
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    // A key pressed and released as the phone's keypad sends it, held for a few frames
    public void press(int keyCode) throws Exception {
        DisplayAccess keypad = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        keypad.keyPressed(keyCode);
        Thread.sleep(200);
        keypad.keyReleased(keyCode);
        Thread.sleep(200);
    }

    public int state() throws Exception {
        return (Integer) get("MainCanvas", "state");
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
