import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas that the MIDlet shows and runs: the game loop, hosting and joining a two-player
 * match over Bluetooth, and the packet, link and match state that GameStateCodec, BluetoothServer
 * and ConnectionMonitor share.
 */
public class GameCanvas extends MainCanvas implements Runnable {

    MIDlet midlet;
    private static BluetoothServer server;

    // ---- The packet: every field sits at its offset in sendBuffer and in the received copy ----
    // Sizes of fields 0 to 34; 33 carries its length in its first int, 34 is a count byte and at
    // most 16 entries of 7 bytes
    private static final int[] FIELD_SIZES = {5, 4, 4, 4, 1, 1, 1, 1, 1, 1, 4, 4, 2, 1, 2, 1, 3, 1,
            5, 10, 2, 3, 3, 2, 3, 29, 1, 9, 9, 1, 67, 49, 23, 424, 113};
    public static int[] fieldOffsets = new int[36];
    // The end of the last field
    public static int packetLength;
    public static byte[] sendBuffer;
    public static byte[] recvBuffer;
    public static byte[] tempBuffer;
    public static byte[] validBitsA;
    public static byte[] validBitsB;
    public static int dirtyCount;

    static {
        for (int i = 0; i < 35; i++) {
            fieldOffsets[i + 1] = fieldOffsets[i] + FIELD_SIZES[i];
        }
        packetLength = fieldOffsets[35];
    }

    // ---- The link ----
    public static int linkState = -1;
    public static boolean linkReady;
    public static boolean syncActive;
    public static ConnectionMonitor connectionMonitor;
    public static long currentTime;
    public static long lastSeenTime;
    public static long timeoutMs;
    public static boolean connectionAlive;
    public static boolean resendPending = true;
    public static boolean securityDenied;

    // ---- The clock, kept by the host ----
    public static long clockBase;
    public static boolean timeReset;
    public static int elapsedClock, remoteClock, localClock, clockDrift, clockErrorSum, driftSum, syncSampleCount;

    // ---- The match; localPlayer 0 hosts, 1 joined, -1 no match ----
    public static int localPlayer = -1;
    // The database versions: 1 the same, -1 they differ, 0 not heard yet
    public static int versionCheck;
    public static int cameraX, cameraY, camOffsetX, camOffsetY, unitX, unitY;
    public static boolean mirror, camFlag;
    public static byte[] unitBuffer;
    // Keys as single bits: [0] this phone's, [1] the peer's; fire0 held, fire1 pressed
    public static int[] fire0 = new int[2], fire1 = new int[2], fire2 = new int[2];
    public static int lastFire = -1;
    // The rest is match engine state that GameStateCodec reads and writes, each array as large as
    // the indexes it uses: one entry a unit, a team or a player
    public static GameCanvas[] slotOwners = new GameCanvas[22];
    public static GameCanvas selfRef;
    public static Unit[] selectedUnits = new Unit[2];
    public static boolean flagF, flagN, errorFlag, resetFlag, cfgTrue, flagH, flagZ, flagA;
    public static int stateZ, unitIndex, trackDelay, selX, selY, selectorSlot, lastLock, radarUpdated, phase;
    public static int leavingTeam = -1;
    public static int[] teamSlots = {-1, -1};
    public static int[] playerSlots = new int[2], unitCountsCur = new int[2], unitCountsPrev = new int[2];
    public static int[] selectorIndex = new int[2], selectorLevel = new int[2], limits = new int[2], maxes = new int[2];
    public static int[] unitData = new int[12];
    public static byte[] blockState = new byte[1456];
    public static byte[] stateBuf = new byte[132];
    public static short[][] statTable = new short[2][12];
    public static byte[] unitBytes = new byte[15];
    public static byte[][] extraRows = new byte[6][15];
    public static int stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH, stateI, stateBit;
    public static boolean stateFlag;
    public static int cellSize, screenDirty, bgState, cellCount;
    public static boolean cellRadius, cellTimer;
    public static boolean overlayShown, radarFlag, radarMovingRight;
    public static int radarX, overlayBaseX, overlayBaseY, barWidth0, barX1, barWidth1;
    // The radar: frame 2 its bar, frame 4 its marker
    public static SpriteSheet spriteSheet = new SpriteSheet(new byte[]{8, 8, 69, 8, 5}, new byte[]{8, 8, 8, 8, 10});
    public static int[] rawValues = new int[88];
    public static short[] shortValues = new short[204];
    public static int shortValueCount, tableHeader0, tableHeader1, tableHeader2;
    public static int[] tempInts = new int[3];
    public static short[] entries = new short[80];
    public static int entryPos, entryCount, savedEntryCount, savedEntryPos;
    public static boolean entryMode;

    // Kick-off places of the team that defends the bottom goal; the other team mirrors them
    private static final short[] KICKOFF_X = {136, 56, 106, 166, 216, 76, 136, 196, 76, 136, 196};
    private static final short[] KICKOFF_Y = {360, 320, 320, 320, 320, 270, 270, 270, 230, 230, 230};

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public GameCanvas(MIDlet midlet) {
        this();
        CanvasLauncher.attach(midlet, this);
    }

    public void launch() {
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    // The game loop: one update and one paint a frame, about 15 frames a second
    public void run() {
        selfRef = this;
        if (texts == null) {
            try {
                loadTexts();
            } catch (Exception e) {
                e.printStackTrace();
            }
            screen = Image.createImage(176, 220);
            graphics = screen.getGraphics();
            new SoundPlayer().start();
            SoundPlayer.startBackground();
            OnlineDbScreen.initOnlineDb();
        }
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                currentTime = start;
                framePressed = keysPressed;
                keysPressed = 0;
                // Every frame draws its whole screen
                repaintNeeded = true;
                switch (state) {
                    case 0:
                        updateMenu();
                        break;
                    case 1:
                        OnlineDbScreen.update();
                        break;
                    case 2:
                        updateHost();
                        break;
                    case 3:
                        updateJoin();
                        break;
                    case 4:
                        updateMatch();
                        break;
                    case 5:
                        showError();
                        break;
                    case 6:
                        showMessage(messageText);
                        break;
                }
                // Once Exit has destroyed the MIDlet its display paints no more
                if (running) {
                    repaint();
                    serviceRepaints();
                }
            }
            try {
                Thread.sleep(Math.max(10, 66 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    public static void startHost() {
        server = new BluetoothServer();
        server.startAdvertising();
        localPlayer = 0;
        nextState = 2;
        changeState();
    }

    public static void startJoin() {
        server = new BluetoothServer();
        server.startInquiry();
        localPlayer = 1;
        selection = 0;
        nextState = 3;
        changeState();
    }

    // Waits for the joining phone
    private static void updateHost() {
        OnlineDbScreen.drawProgress(texts[4], true, true);
        if (server.connection != null) {
            startMatch();
        } else if (securityDenied) {
            linkError(7);
        } else if (BluetoothServer.errorFlag) {
            linkError(898);
        } else if (isKeyPressed(4096)) {
            server.stopAdvertising();
            backToMenu();
        }
    }

    // Lists the phones that host a match, as they are found, and joins the one chosen
    private static void updateJoin() {
        server.searchNextService();
        clearScreen(true, true);
        drawOverlay();
        drawBox(13, 40, 146, 140);
        drawText(texts[5], 88, 44, Font.SIZE_SMALL, 2, 1, -1);
        for (int i = 0; i < server.serviceCount; i++) {
            drawText(BluetoothServer.deviceNames[i], 88, 64 + i * 16, Font.SIZE_SMALL, 2, 1, i == selection ? 0xffff00 : -1);
        }
        drawSoftKeys(texts[901], true, false);
        if (server.serviceCount > 0) {
            if (isKeyPressed(1)) {
                selection = (selection + server.serviceCount - 1) % server.serviceCount;
            }
            if (isKeyPressed(2)) {
                selection = (selection + 1) % server.serviceCount;
            }
        }
        if (securityDenied) {
            linkError(7);
        } else if (BluetoothServer.errorFlag) {
            linkError(898);
        } else if (!server.inquiring && server.serviceCount == 0) {
            linkError(6);
        } else if (isKeyPressed(1024) && server.serviceCount > 0) {
            server.connectToDevice(selection);
            if (server.connection != null) {
                startMatch();
            }
        } else if (isKeyPressed(4096)) {
            server.closeConnection(false);
            backToMenu();
        }
    }

    private static void startMatch() {
        sendBuffer = new byte[packetLength];
        validBitsB = new byte[5];
        recvBuffer = null;
        validBitsA = null;
        BluetoothServer.lastPacket = null;
        BluetoothServer.packetReady = false;
        resendPending = true;
        versionCheck = 0;
        clockBase = 0;
        resetSession();
        resetFlag = true;
        linkState = 1;
        linkReady = true;
        syncActive = true;
        timeoutMs = 3000;
        currentTime = System.currentTimeMillis();
        connectionMonitor = new ConnectionMonitor(server);
        connectionMonitor.start();
        nextState = 4;
        changeState();
    }

    private static void updateMatch() {
        if (linkState == -1) {
            linkError(8);
            return;
        }
        exchange();
        drawScene(graphics);
        drawSoftKeys(texts[11], true, true);
        if (isKeyPressed(4096)) {
            server.disconnectAsync();
            endMatch();
            backToMenu();
        }
    }

    /**
     * A frame of the match's state. The host moves both selected units, its own by its keys and
     * the peer's by the keys the peer sends, keeps the clock and sends the match; the joined phone
     * sends its keys and shows what it receives. Both send their database version.
     */
    static void exchange() {
        int held = keysHeld & 15;
        fire0[0] = held & -held;
        fire1[0] = framePressed & -framePressed;
        if (BluetoothServer.packetReady) {
            BluetoothServer.packetReady = false;
            recvBuffer = BluetoothServer.lastPacket;
            validBitsA = new byte[5];
            System.arraycopy(recvBuffer, 0, validBitsA, 0, 5);
            if (localPlayer == 0) {
                GameStateCodec.readFireCommand(recvBuffer);
            } else {
                GameStateCodec.readRemoteClock(recvBuffer);
                GameStateCodec.syncClock();
                GameStateCodec.readHeader();
                for (int t = 0; t < 2; t++) {
                    for (int i = 0; i < 11; i++) {
                        Unit unit = Player2.teams[GameStateCodec.readUnitPos(i, t)].units[i];
                        unit.posX = unitX;
                        unit.posY = unitY;
                    }
                }
                GameStateCodec.readScores();
                GameStateCodec.readCamera();
            }
            versionCheck = GameStateCodec.readStatusCode();
            resendPending = true;
        }

        GameStateCodec.clearBytes(validBitsB);
        dirtyCount = 0;
        GameStateCodec.writeElapsedTime();
        GameStateCodec.writeStatusCode();
        if (localPlayer == 0) {
            GameStateCodec.readFireState();
            moveUnit(Player2.team0, fire0[0]);
            moveUnit(Player2.team1, fire0[1]);
            Unit own = Player2.team0.units[Player2.team0.lastSelected];
            Unit peer = Player2.team1.units[Player2.team1.lastSelected];
            cameraX = Math.max(0, Math.min(96, (own.posX + peer.posX) / 2 - 88));
            cameraY = Math.max(0, Math.min(172, (own.posY + peer.posY) / 2 - 110));
            GameStateCodec.writeHeader();
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 11; i++) {
                    Unit unit = Player2.teams[t].units[i];
                    GameStateCodec.writeUnitPos(i, t, unit.posX, unit.posY, true);
                }
            }
            GameStateCodec.writeScores();
            GameStateCodec.writeCamera();
        } else {
            GameStateCodec.writeFireState();
        }
        sendFrame();
    }

    // Moves the team's selected unit a step for a held direction key, inside the pitch
    private static void moveUnit(Player2 team, int key) {
        Unit unit = team.units[team.lastSelected];
        if (key == 1) {
            unit.posY = Math.max(16, unit.posY - 3);
        } else if (key == 2) {
            unit.posY = Math.min(376, unit.posY + 3);
        } else if (key == 4) {
            unit.posX = Math.max(16, unit.posX - 3);
        } else if (key == 8) {
            unit.posX = Math.min(256, unit.posX + 3);
        }
    }

    /**
     * Sends what this frame wrote: the header (the flags of the fields written, with 0 to 2) and
     * the length, then fields 2 to 34 back to back in flag order, each as long as processPacket
     * reads it.
     */
    static void sendFrame() {
        GameStateCodec.writeInt(1, dirtyCount + 9);
        GameStateCodec.writeKeyState();
        tempBuffer = new byte[dirtyCount];
        System.arraycopy(validBitsB, 0, tempBuffer, 0, 5);
        System.arraycopy(sendBuffer, 5, tempBuffer, 5, 4);
        int pos = 9;
        for (int field = 2; field <= 34; field++) {
            if (GameStateCodec.isBitSet(field, validBitsB)) {
                int size = fieldOffsets[field + 1] - fieldOffsets[field];
                if (field == 33) {
                    size = GameStateCodec.bytesToInt(sendBuffer, fieldOffsets[33]);
                } else if (field == 34) {
                    size = sendBuffer[fieldOffsets[34]] * 7 + 1;
                }
                System.arraycopy(sendBuffer, fieldOffsets[field], tempBuffer, pos, size);
                pos += size;
            }
        }
        server.sendData(tempBuffer);
    }

    private static void endMatch() {
        GameStateCodec.releaseBuffers();
        localPlayer = -1;
        server = null;
    }

    private static void linkError(int textIndex) {
        server.closeConnection(false);
        endMatch();
        securityDenied = false;
        errorText = texts[textIndex];
        nextState = 5;
        changeState();
    }

    // The pitch, both teams and the score and clock, as blank placeholders of plain shapes
    public static void drawScene(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0x0c3a14);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xffffff);
        g.drawRect(16 - cameraX, 16 - cameraY, 240, 360);
        g.drawLine(16 - cameraX, 196 - cameraY, 256 - cameraX, 196 - cameraY);
        g.drawRect(106 - cameraX, 8 - cameraY, 60, 8);
        g.drawRect(106 - cameraX, 376 - cameraY, 60, 8);
        for (int t = 0; t < 2; t++) {
            Player2 team = Player2.teams[t];
            for (int i = 0; i < 11; i++) {
                Unit unit = team.units[i];
                g.setColor(t == 0 ? 0x3060ff : 0xff3030);
                g.fillRect(unit.posX - 3 - cameraX, unit.posY - 3 - cameraY, 7, 7);
                if (i == team.lastSelected) {
                    g.setColor(0xffff00);
                    g.drawRect(unit.posX - 5 - cameraX, unit.posY - 5 - cameraY, 10, 10);
                }
            }
        }
        int seconds = GameStateCodec.elapsedMillis() / 1000;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawString(Player2.team0.score + " - " + Player2.team1.score + "   " + seconds / 60 + ":" + seconds % 60 / 10 + seconds % 10, 88, 1, Graphics.TOP | Graphics.HCENTER);
        if (versionCheck == -1) {
            g.drawString(texts[9], 88, 14, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Both teams back on their kick-off places, selecting their centre forward, and no score
    public static void resetSession() {
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Player2.teams[t].units[i].posX = KICKOFF_X[i];
                Player2.teams[t].units[i].posY = t == 0 ? KICKOFF_Y[i] : 392 - KICKOFF_Y[i];
            }
            Player2.teams[t].selectUnitIndex(9);
            Player2.teams[t].score = 0;
        }
        timeReset = true;
    }

    // The peer's lock changed: it becomes the player's slot and the last lock seen
    public static void setSelectedState(boolean selected, int player, int lock) {
        lastLock = lock;
        playerSlots[player] = selected ? lock : -1;
    }

    // The player's team selects the unit in slot, after delay frames
    public static void updateSlot(int player, int slot, int delay) {
        Player2.teams[player].selectUnitIndex(slot);
        Player2.teams[player].cooldown = delay;
    }

    public static void selectUnit(Unit unit, boolean locked) {
        Unit.selA = unit;
        unit.flagD = locked;
    }

    // Moves unit unitIndex of the team to x, y
    public static void applyUnit(int team, int x, int y) {
        Player2.teams[team].units[unitIndex].posX = x;
        Player2.teams[team].units[unitIndex].posY = y;
    }

    // The team's selected unit changes from one to another
    public static void setPlayer(int team, int from, int to) {
        Player2.teams[team].selectUnitIndex(to);
    }

    // How far a coordinate lies from 0
    public static int getExtent(int value) {
        return Math.abs(value);
    }
}
