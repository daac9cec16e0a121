import javax.microedition.lcdui.Graphics;

// A sprite shown one frame at a time, at a place on the pitch
public final class Animation {
    public SpriteSheet sprite;
    public int frame;
    public int drawX;
    public int drawY;

    public Animation(SpriteSheet sprite) {
        this.sprite = sprite;
    }

    // Steps to the next frame, round to the first
    public void update() {
        frame = (frame + 1) % sprite.widths.length;
    }

    // A placeholder has no frame timing to restart
    public void setFrame(int frame, boolean restart) {
        this.frame = frame;
    }

    // Draws at the pitch place seen from the camera at cameraX, cameraY
    public void paint(Graphics g, int cameraX, int cameraY) {
        sprite.draw(g, frame, drawX - cameraX, drawY - cameraY, 0);
    }
}
