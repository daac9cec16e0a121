import java.io.InputStream;

public final class Utils {

    // The online update is off unless the JAD turns it on
    public static boolean isDisabled() {
        return !OnlineDbScreen.online;
    }

    // Big-endian, as the resources are written
    public static int readInt(byte[] buf, int offset) {
        return GameStateCodec.bytesToInt(buf, offset);
    }

    // Reads a resource into buffer, as much as fits, and returns the number of bytes read
    public static int loadResource(String name, byte[] buffer) {
        int total = 0;
        try {
            InputStream in = name.getClass().getResourceAsStream(name);
            int n;
            while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0) {
                total += n;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // The music is off now: the menu starts it again when it shows
    public static void soundStopped() {
        MainCanvas.musicOn = false;
    }
}
