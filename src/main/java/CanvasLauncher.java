import javax.microedition.midlet.MIDlet;

// Joins a canvas to the MIDlet that shows it
public final class CanvasLauncher {

    public static void attach(MIDlet midlet, GameCanvas canvas) {
        canvas.midlet = midlet;
        ((GloftRF10) midlet).register();
    }
}
