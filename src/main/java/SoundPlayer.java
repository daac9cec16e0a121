/*
 * Plays short sound clips from a background thread, driven by a small state machine kept in static
 * fields. startBackground, play and stopAll only record a request; run polls every 5 ms and
 * handles state 4 by loading every clip, 1 by starting the requested clip, and 2 by stopping the
 * current one. While a request is handled the state is 3, and setState parks new requests in
 * pendingState until applyPendingState runs. Plays are spaced at least 300 apart on the
 * Utils.currentTime clock, and clip 8 is rebuilt from its saved bytes if it fails to start.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread {

    /**
     * Index of the first clip created as MIDI instead of WAV; -1 until startBackground sets it.
     */
    private static int     midiStart        = -1;
    /**
     * Slot that gets a MIDI player from /m5 when loading leaves it empty.
     */
    private static int     midiIndex        = -1;
    private static Player  players[];
    private static int     currentPlayer    = -1;
    /**
     * Raw bytes of clip 8, kept so its player can be rebuilt after a failed start.
     */
    private static byte    fallbackWav[]    = null;

    /**
     * 0 idle, 1 play requested, 2 stop requested, 3 handling a request, 4 load requested.
     */
    private static int  state            = 0;
    /**
     * Latest request made while state was 3, or -1 when none.
     */
    private static int  pendingState     = -1;
    private static long lastPlayTime     = 0L;
    /**
     * Clip wanted by play; it goes back to -1 once handled, which isIdle reports.
     */
    private static int  requestedIndex   = -1;
    private static int  loopCount        = 1;
	private boolean running        = true;
	
    /**
     * The resource starts with a 4-byte count N and N 4-byte offsets, then the clip data. N
     * offsets bound N-1 clips, and the array gets N slots, so the last one stays null. For N = 4,
     * clips 0-2 have lengths o1-o0, o2-o1 and o3-o2.
     */
    private static void loadPlayers() {
        setState(3);
        DataInputStream dis = null;
        try {
            dis = LzmaDecoder.openResource("/s");
            byte buf[] = new byte[4];
            dis.readFully(buf);
            int count = Utils.readInt(buf, 0);
            byte offsetBuf[] = new byte[count << 2];
            dis.readFully(offsetBuf, 0, count << 2);
            count--;
            players = new Player[count + 1];
            for (int i = 0; i < count; i++) {
                int length = Utils.readInt(offsetBuf, (i + 1) << 2) - Utils.readInt(offsetBuf, i << 2);
                byte data[] = new byte[length];
                dis.readFully(data, 0, length);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                String mime = "audio/x-wav";
                // State 4 is only set by startBackground, so here clips 9 and up are MIDI and 0-8
                // are WAV.
                if (i >= midiStart) {
                    mime = "audio/midi";
                }
                players[i] = Manager.createPlayer(bais, mime);
                bais.close();
                if (i == 8) {
                    fallbackWav = data;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (Exception ex) {
                }
            }
        }
        // The outer catch covers a players array that is null or shorter than midiIndex+1 after a
        // failed load.
        try {
            if (players[midiIndex] == null) {
                try {
                    // Utils.loadResource fills a fixed 24000-byte buffer, and the whole buffer is
                    // handed to the player.
                    byte midiBytes[] = new byte[24000];
                    Utils.loadResource("/m5", midiBytes);
                    ByteArrayInputStream bais = new ByteArrayInputStream(midiBytes);
                    players[midiIndex] =
                            Manager.createPlayer(bais, "audio/midi");
                    players[midiIndex].realize();
                    players[midiIndex].prefetch();
                    bais.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            
        }
        // Runs any play or stop that arrived while loading.
        applyPendingState();
    }

    /**
     * While state is 3, a nonzero request goes into pendingState instead, so only the latest one
     * survives; 0 always goes through. For example, play then stopAll during a load leave
     * pendingState at 2, so the stop runs after the load. A request is dropped if pendingState is
     * already 3.
     */
    private static void setState(int n) {
        if (state == 3 && n != 0) {
            if (pendingState != 3) {
                pendingState = n;
                return;
            }
        }
        else {
            state = n;
            pendingState = -1;
        }
    }

    private static void applyPendingState() {
        // Read before setState(0), which clears pendingState.
        int pending = pendingState;
        setState(0);
        if (pending != -1) {
            setState(pending);
        }
    }

    public static synchronized void play(int index, int loops) {
        // Index -100 and empty slots are ignored. The method is synchronized with the end of case
        // 1, so a request made here is not wiped there.
        if (index != -100 && players != null && players[index] != null) {
            requestedIndex = index;
            loopCount = loops;
            setState(1);
        }
    }

    public static void stopAll() {
        setState(2);
    }

    public static void startBackground() {
        // The MIDI boundaries must be set before the load is requested, because loadPlayers reads
        // them.
        midiStart = 9;
        midiIndex = 11;
        setState(4);
    }

    // The bank has loaded and no load or play is being handled, so play() may be called
    public static boolean isLoaded() {
        return players != null && state != 3 && state != 4;
    }

    public static boolean isPlaying(int idx) {
        // Requires a loaded bank, since players is null before that.
        if (players[idx] == null)
            return false;
        if (players[idx].getState() == Player.STARTED)
            return true;
        return false;
    }

    public static boolean isIdle() {
        if (requestedIndex == -1) {
            return true;
        }
        return false;
    }

    private static void stopCurrent() {
        // currentPlayer is reset only when its slot still holds a player.
        if (currentPlayer != -1 && players[currentPlayer] != null) {
            try {
                players[currentPlayer].deallocate();
            }
            catch (Exception e) {
            }
            try {
                players[currentPlayer].stop();
            }
            catch (Exception e) {
            }
            currentPlayer = -1;
        }
    }

    public final void run() {
        while (running) {
            try {
                switch (state) {
                    case 1: {
                        int req = requestedIndex;
                        if (requestedIndex >= 0) {
                            // If this is too soon after the last play, the request stays in state
                            // 1 and is retried on a later pass.
                            if (Utils.currentTime() - lastPlayTime >= 300L) {
                                // Entering state 3 makes play or stop calls during the start wait
                                // in pendingState.
                                setState(3);
                                try {
                                    stopCurrent();
                                    players[req].realize();
                                    players[req].prefetch();
                                    players[req].setLoopCount(loopCount);
                                    players[req].setMediaTime(0L);
                                    players[req].start();
                                    currentPlayer = req;
                                }
                                catch (Exception e) {
                                    // Set even on failure so the next stopCurrent releases this
                                    // player.
                                    currentPlayer = req;
                                    e.printStackTrace();
                                    // Clip 8 gets one retry: the old player is closed, then a
                                    // fresh one is built from fallbackWav.
                                    if (req == 8) {
                                        try {
                                            try {
                                                players[req].deallocate();
                                                players[req].stop();
                                                players[req].close();
                                                players[req] = null;
                                            }
                                            catch (Exception e2) {
                                            }
                                            try {
                                                Thread.sleep(20L);
                                            }
                                            catch (Exception ex) {
                                            }
                                            try {
                                                ByteArrayInputStream bais =
                                                        new ByteArrayInputStream(fallbackWav);
                                                players[req] =
                                                        Manager.createPlayer(bais, "audio/x-wav");
                                                players[req].realize();
                                                players[req].prefetch();
                                                players[req].setLoopCount(loopCount);
                                                players[req].setMediaTime(0L);
                                                players[req].start();
                                            }
                                            catch (Exception ex) {
                                            }
                                            currentPlayer = req;
                                        }
                                        catch (Exception ex) {
                                        }
                                    }
                                }
                                applyPendingState();
                                // Clears the request unless a different clip was requested while
                                // this one started; that newer request stays for the next pass.
                                synchronized (SoundPlayer.class) {
                                    if (state != 1
                                            || (state == 1 && requestedIndex == req)) {
                                        requestedIndex = -1;
                                        loopCount = 1;
                                    }
                                }
                                lastPlayTime = Utils.currentTime();
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (players != null) {
                            setState(3);
                            stopCurrent();
                            applyPendingState();
                            Utils.soundStopped();
                        }
                        break;
                    }
                    case 4: {
                        loadPlayers();
                        break;
                    }
                }
                // A 5 ms sleep between passes keeps the polling loop from spinning.
                Thread.sleep(5L);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
