/*
 * Handles the MIDlet lifecycle around one GameCanvas: the first startApp builds and launches it,
 * later starts show it again, pausing and destroying stop all sound, and destroying drops the
 * canvas so the next showCanvas builds and attaches a new one on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF10 extends MIDlet {

	private static long serialVersion = 1161981756646125696L;
	public static int startCount = 0;

	static GloftRF10 instance;
	private static GameCanvas canvas;

	public void startApp() {
		// startCount tells the first start apart from resumes after pauseApp.
		if (startCount == 0) {
			(canvas = new GameCanvas(this)).launch();
			startCount++;
		} else
			showCanvas();
	}

	public void pauseApp() {
		GameCanvas.paused = true;
		SoundPlayer.stopAll();
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		SoundPlayer.stopAll();
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		canvas = null;
	}

	public void register() {
		instance = this;
		serialVersion += 1L;
	}

	public void showCanvas() {
		GameCanvas.paused = false;
		if (canvas == null) {
			canvas = new GameCanvas();
			CanvasLauncher.attach(this, canvas);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	public void onResumeRequest() {
		register();
	}

	public void resumeCanvas() {
		showCanvas();
	}
}
