import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The screens: texts, keys, the main menu and the drawing into the off-screen image behind
 * graphics. Everything is drawn for a 176x220 screen, once a frame.
 */
public class MainCanvas extends Canvas {
    // Main states: 0 menu, 1 online update, 2 hosting, 3 joining, 4 match, 5 error, 6 message
    public static int state;
    public static int nextState;
    public static boolean running;
    public static boolean paused;
    public static boolean repaintNeeded;
    public static String[] texts;
    public static String messageText;
    public static String errorText;
    public static Graphics graphics;
    public static Image screen;
    public static Animation loadingIcon = new Animation(new SpriteSheet(8, 16, 16));
    public static byte[] database;
    public static boolean musicOn;

    // Menu items: 0 online update, 1 host, 2 join, 3 exit; selection -1 rebuilds the list
    public static int selection = -1;
    private static int[] menuItems = new int[4];
    private static int menuCount;

    // Key bits: up 1, down 2, left 4, right 8, fire 1024, right soft key 4096
    public static int keysHeld;
    public static int keysPressed;
    public static int framePressed;
    public static int lastKey;

    public void paint(Graphics g) {
        if (screen != null) {
            g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case -1: case KEY_NUM2: return 1;
            case -2: case KEY_NUM8: return 2;
            case -3: case KEY_NUM4: return 4;
            case -4: case KEY_NUM6: return 8;
            case -5: case KEY_NUM5: return 1024;
            case -7: return 4096;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        keysHeld |= keyBit(keyCode);
        keysPressed |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
    }

    // Pressed since the last frame
    public static boolean isKeyPressed(int bit) {
        return (framePressed & bit) != 0;
    }

    public static boolean isKeyHeld(int bit) {
        return (keysHeld & bit) != 0;
    }

    public static void onStateChanged() {
        repaintNeeded = true;
    }

    public static void changeState() {
        state = nextState;
        onStateChanged();
    }

    // Reads "index=text" lines; the highest index used is 962
    public static void loadTexts() throws Exception {
        byte[] buf = new byte[4096];
        String all = new String(buf, 0, Utils.loadResource("/texts.txt", buf), "UTF-8");
        texts = new String[963];
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end == -1) {
                end = all.length();
            }
            int eq = all.indexOf('=', start);
            if (eq > start && eq < end) {
                texts[Integer.parseInt(all.substring(start, eq))] = all.substring(eq + 1, end);
            }
            start = end + 1;
        }
    }

    /**
     * Reads (save false) or writes (save true) the database and its version, one record of the
     * version int followed by the data. With nothing stored, data and currentVersion stay as they
     * are.
     */
    public static byte[] loadDatabase(boolean save, byte[] data, String storeName, int version) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (save) {
                byte[] record = new byte[data.length + 4];
                System.arraycopy(GameStateCodec.intToBytes(version), 0, record, 0, 4);
                System.arraycopy(data, 0, record, 4, data.length);
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                OnlineDbScreen.currentVersion = Utils.readInt(record, 0);
                data = new byte[record.length - 4];
                System.arraycopy(record, 4, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    // The main menu; the music slot plays while it shows, from when the bank has loaded
    public static void updateMenu() {
        if (selection < 0) {
            menuCount = 0;
            if (OnlineDbScreen.online) {
                menuItems[menuCount++] = 0;
            }
            menuItems[menuCount++] = 1;
            menuItems[menuCount++] = 2;
            menuItems[menuCount++] = 3;
            selection = 0;
        }
        if (!musicOn && SoundPlayer.isLoaded()) {
            SoundPlayer.play(11, -1);
            musicOn = true;
        }
        if (isKeyPressed(1)) {
            selection = (selection + menuCount - 1) % menuCount;
        }
        if (isKeyPressed(2)) {
            selection = (selection + 1) % menuCount;
        }
        clearScreen(true, true);
        drawOverlay();
        for (int i = 0; i < menuCount; i++) {
            if (i == selection) {
                drawBox(20, 60 + i * 26, 136, 22);
            }
            drawText(texts[menuItems[i]], 88, 65 + i * 26, Font.SIZE_MEDIUM, 2, 1, i == selection ? 0xffff00 : -1);
        }
        if (isKeyPressed(1024)) {
            if (SoundPlayer.isLoaded()) {
                SoundPlayer.play(0, 1);
            }
            musicOn = false;
            switch (menuItems[selection]) {
                case 0:
                    OnlineDbScreen.setState(6);
                    nextState = 1;
                    changeState();
                    break;
                case 1:
                    GameCanvas.startHost();
                    break;
                case 2:
                    GameCanvas.startJoin();
                    break;
                case 3:
                    running = false;
                    GloftRF10.instance.destroyApp(true);
                    break;
            }
        }
    }

    // The error screen; a key returns to the menu
    public static void showError() {
        showMessage(errorText);
    }

    public static void showMessage(String text) {
        OnlineDbScreen.drawProgress(text, false, false);
        drawSoftKeys(texts[10], true, false);
        if (isKeyPressed(4096) || isKeyPressed(1024)) {
            backToMenu();
        }
    }

    // The menu, its list built anew
    public static void backToMenu() {
        selection = -1;
        nextState = 0;
        changeState();
    }

    // Clears the upper and/or the lower half of the screen
    public static void clearScreen(boolean upper, boolean lower) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0x0c3a14);
        if (upper) {
            graphics.fillRect(0, 0, 176, 110);
        }
        if (lower) {
            graphics.fillRect(0, 110, 176, 110);
        }
    }

    // The stripes of a mown pitch behind the screens
    public static void drawOverlay() {
        graphics.setColor(0x145a20);
        for (int y = 0; y < 220; y += 40) {
            graphics.fillRect(0, y, 176, 20);
        }
    }

    public static void drawBox(int x, int y, int w, int h) {
        graphics.setColor(0x202020);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws text centred on x from y down, wrapped at 136 pixels into at most maxLines lines of a
     * font of the given size, lineGap pixels apart; color -1 is white.
     */
    public static void drawText(String s, int x, int y, int size, int lineGap, int maxLines, int color) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        graphics.setFont(font);
        graphics.setColor(color);
        int start = 0;
        for (int line = 0; line < maxLines && start < s.length(); line++) {
            int end = s.length();
            while (font.substringWidth(s, start, end - start) > 136 && s.lastIndexOf(' ', end - 1) > start) {
                end = s.lastIndexOf(' ', end - 1);
            }
            graphics.drawSubstring(s, start, end - start, x, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight() + lineGap;
            start = end + 1;
        }
    }

    // Labels the right soft key (4096) when shown, on a dark bar when framed
    public static void drawSoftKeys(String label, boolean shown, boolean framed) {
        if (shown) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            if (framed) {
                graphics.setColor(0);
                graphics.fillRect(0, 220 - font.getHeight(), 176, font.getHeight());
            }
            graphics.setFont(font);
            graphics.setColor(0xffffff);
            graphics.drawString(label, 174, 219, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
