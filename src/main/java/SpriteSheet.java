import javax.microedition.lcdui.Graphics;

/**
 * Frames of the game's art. The art itself is not in these files, so each frame is a blank
 * placeholder of its size: an outline with a wedge turned a step further in each frame.
 */
public final class SpriteSheet {
    public byte[] widths;
    public byte[] heights;

    public SpriteSheet(byte[] widths, byte[] heights) {
        this.widths = widths;
        this.heights = heights;
    }

    public SpriteSheet(int frames, int width, int height) {
        this(new byte[frames], new byte[frames]);
        for (int i = 0; i < frames; i++) {
            widths[i] = (byte) width;
            heights[i] = (byte) height;
        }
    }

    public void draw(Graphics g, int frame, int x, int y, int flags) {
        frame %= widths.length;
        g.setColor(0xffffff);
        g.drawRect(x, y, widths[frame] - 1, heights[frame] - 1);
        g.fillArc(x, y, widths[frame], heights[frame], frame * 45, 45);
    }

    // A placeholder has no sides to flip
    public void paint(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int flags) {
        draw(g, frame, x, y, flags);
    }
}
