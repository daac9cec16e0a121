/**
 * Stand-in for the match engine's heads-up display, which is not in these files: the overlay
 * sprite and the cursor's place on the pitch.
 */
public final class Hud {
    public static Animation overlay = new Animation(new SpriteSheet(21, 8, 8));
    public static Unit cursor = new Unit(0);
}
