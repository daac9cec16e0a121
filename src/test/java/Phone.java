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

    /**
     * The second phone of a match, in its own JVM: joins the first host it finds, holds right for
     * a second and a half, and prints where the host's selected player is, then what it shows
     * once the host has left.
     */
    public static void main(String[] args) throws Exception {
        Phone phone = new Phone();
        phone.press(-2);
        phone.press(-2);
        phone.press(-5);
        waitFor(() -> ((Integer) phone.get("GameCanvas", "localPlayer")) == 1
                && phone.get("GameCanvas", "server") != null
                && ((Integer) phone.field(phone.get("GameCanvas", "server"), "serviceCount")) > 0, 60000);
        phone.press(-5);
        waitFor(() -> phone.state() == 4, 10000);
        DisplayAccess keypad = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
        keypad.keyPressed(-4);
        Thread.sleep(1500);
        keypad.keyReleased(-4);
        Thread.sleep(1000);
        System.out.println("HOST PLAYER AT " + phone.selected(0));
        waitFor(() -> phone.state() == 5, 20000);
        System.out.println("SHOWS " + phone.get("MainCanvas", "errorText"));
        System.exit(0);
    }

    // The place of the team's selected player, "x,y"
    public String selected(int team) throws Exception {
        Object t = ((Object[]) get("Player2", "teams"))[team];
        Object unit = ((Object[]) field(t, "units"))[(Integer) field(t, "lastSelected")];
        return field(unit, "posX") + "," + field(unit, "posY");
    }

    public Object field(Object of, String name) throws Exception {
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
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
