/*
 * Tests the two-phone packet exchange inside this one JVM. A Link stands in for the L2CAP
 * connection under a BluetoothServer that is put into GameCanvas, and each phone's role is played
 * by switching GameCanvas.localPlayer over the same statics. The packet helper builds raw packets,
 * so the tests can check which ones readPacket takes, holds, queues or replays, and how exchange
 * applies them. Every test shares these statics, so connect resets them before each one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.L2CAPConnection;

import org.junit.Before;
import org.junit.Test;

// The match's packets between two phones' game code, over a link that hands each packet across
public class LinkTest {

    // One end of a link: what is sent is kept, what arrives waits until received
    static class Link implements L2CAPConnection {
        /**
         * Each packet sent is stored as a copy, so later writes into the game's send buffer cannot
         * change it; deliver passes on only the newest.
         */
        final List<byte[]> sent = new ArrayList<byte[]>();
        /**
         * Packets queued for receive, oldest first; tests fill it directly or through deliver.
         */
        final List<byte[]> waiting = new ArrayList<byte[]>();

        public int getTransmitMTU() {
            return 600;
        }

        public int getReceiveMTU() {
            return 600;
        }

        public void send(byte[] data) {
            sent.add(data.clone());
        }

        public int receive(byte[] buffer) {
            // Hands out the oldest waiting packet, copied into buffer, which must hold it; with
            // nothing waiting, ArrayList.remove(0) throws IndexOutOfBoundsException.
            byte[] data = waiting.remove(0);
            System.arraycopy(data, 0, buffer, 0, data.length);
            return data.length;
        }

        public boolean ready() {
            return !waiting.isEmpty();
        }

        public void close() {
        }
    }

    private BluetoothServer server;
    private Link link;

    @Before
    public void connect() throws Exception {
        server = new BluetoothServer();
        link = new Link();
        server.connection = link;
        // server is a private static of GameCanvas, so it is set by reflection, and from then on
        // the game talks through this Link.
        Field f = GameCanvas.class.getDeclaredField("server");
        f.setAccessible(true);
        f.set(null, server);
        // A fresh send buffer and five empty field-bit bytes, so nothing an earlier test wrote
        // rides along in the next packet.
        GameCanvas.sendBuffer = new byte[GameCanvas.packetLength];
        GameCanvas.validBitsB = new byte[5];
        GameCanvas.linkState = 1;
        GameCanvas.resendPending = true;
        // Clears what an earlier test left held, so checks on lastPacket see only this test's
        // packets.
        BluetoothServer.lastPacket = null;
        BluetoothServer.packetReady = false;
    }

    // The packet one phone's frame sends, read by the other phone
    private void deliver() {
        // Only the newest sent packet crosses, the one the sending phone's last frame built; older
        // ones stay in sent.
        link.waiting.add(link.sent.remove(link.sent.size() - 1));
        assertTrue(server.readPacket());
        assertTrue(BluetoothServer.packetReady);
    }

    // A packet of the fields given: the header bits, a length, then each field's bytes
    private static byte[] packet(int[] fields, byte[]... segments) {
        // The header is 9 bytes: five bytes of field bits, then the total length in bytes 5 to 8.
        // For example, fields {0, 1, 2, 34} with a 4-byte clock and one more byte give length 14,
        // byte 0 = 7 and byte 4 = 4.
        int length = 9;
        for (byte[] s : segments) {
            length += s.length;
        }
        byte[] p = new byte[length];
        for (int f : fields) {
            // Field f sets bit f % 8 of byte f >> 3, so field 34 is bit 2 of byte 4, and fields 0
            // to 39 fit the five bit bytes.
            p[f >> 3] |= 1 << (f % 8);
        }
        System.arraycopy(GameStateCodec.intToBytes(length), 0, p, 5, 4);
        int pos = 9;
        for (byte[] s : segments) {
            System.arraycopy(s, 0, p, pos, s.length);
            pos += s.length;
        }
        return p;
    }

    @Test
    public void hostSendsTheMatchAndTheJoinedPhoneSendsItsKeys() throws Exception {
        // The host goes first, and its exchange sends a frame that carries the values set below.
        GameCanvas.localPlayer = 0;
        GameCanvas.resetSession();
        Player2.team0.units[3].posX = 201;
        Player2.team1.units[9].posY = 77;
        Player2.team1.score = 2;
        OnlineDbScreen.currentVersion = 5;
        // The match clock starts 65 seconds back, so the joined phone can reach at least 65000 ms
        // only through the packet.
        GameCanvas.clockBase = System.currentTimeMillis() - 65000;
        GameCanvas.timeReset = false;
        GameCanvas.exchange();
        int cameraX = GameCanvas.cameraX;

        // The joined phone: everything it shows comes from the packet
        GameCanvas.localPlayer = 1;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Player2.teams[t].units[i].posX = Player2.teams[t].units[i].posY = 0;
            }
        }
        Player2.team1.score = 0;
        GameCanvas.cameraX = 0;
        GameCanvas.clockBase = System.currentTimeMillis();
        deliver();
        // The joined phone holds key state 8. Its exchange applies the host's packet and sends
        // that key in its own frame.
        GameCanvas.keysHeld = 8;
        GameCanvas.exchange();
        assertEquals(201, Player2.team0.units[3].posX);
        assertEquals(77, Player2.team1.units[9].posY);
        // This test never sets it and zeroed it above, so the 320 also had to arrive over the
        // link.
        assertEquals(320, Player2.team0.units[1].posY);
        assertEquals(2, Player2.team1.score);
        assertEquals(cameraX, GameCanvas.cameraX);
        assertTrue(GameStateCodec.elapsedMillis() >= 65000);
        // Both sides have currentVersion 5 here, which gives 1. Below, the host at 6 against the
        // peer's 5 gets -1.
        assertEquals(1, GameCanvas.versionCheck);

        // The host applies the joined phone's key to the joined phone's team
        GameCanvas.localPlayer = 0;
        GameCanvas.keysHeld = 0;
        OnlineDbScreen.currentVersion = 6;
        int x = Player2.team1.units[9].posX;
        deliver();
        GameCanvas.exchange();
        // On the host, key state 8 from the peer adds 3 to the x of team 1's unit 9.
        assertEquals(x + 3, Player2.team1.units[9].posX);
        assertEquals(-1, GameCanvas.versionCheck);
    }

    @Test
    public void hostDropsAFireSlotThePeersNextFrameNoLongerHolds() {
        GameCanvas.localPlayer = 0;
        GameCanvas.resetSession();
        // Fields 0 to 3: header bits, length, clock 1 and four bytes in field 3. The host's first
        // exchange fills slot 1 of fire0 and fire2 from them.
        link.waiting.add(packet(new int[] {0, 1, 2, 3}, GameStateCodec.intToBytes(1), new byte[] {3, 18, 2, -1}));
        server.readPacket();
        GameCanvas.exchange();
        assertEquals(8, GameCanvas.fire0[1]);
        assertEquals(4, GameCanvas.fire2[1]);
        // No new packet is read before this second exchange, and both slots fall back to 0.
        GameCanvas.exchange();
        assertEquals(0, GameCanvas.fire0[1]);
        assertEquals(0, GameCanvas.fire2[1]);
    }

    @Test
    public void unitLinksMoveThePeersSelectedUnitAndSendNoneOnceTheThirdSelectionIsEmpty() {
        GameCanvas.localPlayer = 0;
        GameCanvas.resetSession();
        Unit peers = Player2.team0.units[5];
        Unit own = Player2.team0.units[7];
        int ownX = own.posX;
        Unit.selA = peers;
        Unit.selC = Player2.team0.units[4];
        // This first write has selC set. The frame actually sent is written after selC is cleared,
        // so the receiver's selC has to keep its own value.
        GameStateCodec.writeUnitLinks();
        Unit.selC = null;
        peers.posX = 100;
        // Clearing the field bits and dirtyCount starts a new frame, so only the clock and the
        // unit links written next go into the packet.
        GameStateCodec.clearBytes(GameCanvas.validBitsB);
        GameCanvas.dirtyCount = 0;
        GameStateCodec.writeElapsedTime();
        GameStateCodec.writeUnitLinks();
        GameCanvas.sendFrame();

        // The other phone has its own unit selected
        deliver();
        // The delivered packet is placed in recvBuffer by hand instead of through exchange.
        GameCanvas.recvBuffer = BluetoothServer.lastPacket;
        // Zeroed, so the 100 checked below can only come from the packet.
        peers.posX = 0;
        Unit.selA = own;
        Unit.selC = own;
        GameStateCodec.readUnitLinks();
        // The peer's unit took the x that was sent and became selA here, while own did not move
        // and stayed selC.
        assertEquals(100, peers.posX);
        assertEquals(ownX, own.posX);
        assertSame(peers, Unit.selA);
        assertSame(own, Unit.selC);
    }

    @Test
    public void acceptsOnlyPacketsWithHeaderBitsZeroToTwoAndTheirOwnLength() {
        byte[] clock = GameStateCodec.intToBytes(1234);
        byte[] good = packet(new int[] {0, 1, 2}, clock);
        byte[] noLengthBit = packet(new int[] {0, 2}, clock);
        byte[] longer = packet(new int[] {0, 1, 2}, clock);
        // Raising byte 8 makes the length field disagree with the packet's real 13 bytes.
        longer[8]++;
        link.waiting.add(noLengthBit);
        link.waiting.add(longer);
        server.readPacket();
        server.readPacket();
        // Neither the packet without field 1 nor the one with the wrong length was taken.
        assertNull(BluetoothServer.lastPacket);
        link.waiting.add(good);
        server.readPacket();
        assertEquals(1234, GameStateCodec.bytesToInt(BluetoothServer.lastPacket, GameCanvas.fieldOffsets[2]));
    }

    @Test
    public void keepsAHeldPacketOfHigherPriorityUntilTheGameHasReadIt() {
        byte[] clock = GameStateCodec.intToBytes(1);
        byte[] command = {(byte) 207};
        // Field 8 holding 207 ranks 20; keys of type 10 rank 30, of type 0 rank 50
        link.waiting.add(packet(new int[] {0, 1, 2, 8}, clock, command));
        server.readPacket();
        link.waiting.add(packet(new int[] {0, 1, 2, 3}, GameStateCodec.intToBytes(2), new byte[] {10, 18, 18, -1}));
        // The held packet is still unread, and its rank 20 beats the newcomer's 30, so the clock
        // stays 1.
        server.readPacket();
        assertEquals(1, GameStateCodec.bytesToInt(BluetoothServer.lastPacket, GameCanvas.fieldOffsets[2]));

        // Once read, the next packet is taken whatever its rank
        GameCanvas.resendPending = true;
        link.waiting.add(packet(new int[] {0, 1, 2, 3}, GameStateCodec.intToBytes(3), new byte[] {10, 18, 18, -1}));
        server.readPacket();
        link.waiting.add(packet(new int[] {0, 1, 2, 3}, GameStateCodec.intToBytes(4), new byte[] {0, 18, 18, -1}));
        // Rank 50 does not displace the unread rank-30 packet, so clock 3 stays.
        server.readPacket();
        assertEquals(3, GameStateCodec.bytesToInt(BluetoothServer.lastPacket, GameCanvas.fieldOffsets[2]));
        // A packet with field 14 replaces the unread one anyway.
        link.waiting.add(packet(new int[] {0, 1, 2, 14}, GameStateCodec.intToBytes(5), new byte[2]));
        server.readPacket();
        assertEquals(5, GameStateCodec.bytesToInt(BluetoothServer.lastPacket, GameCanvas.fieldOffsets[2]));
    }

    @Test
    public void collectsThreePacketsOfEntriesThenReplaysTheOldestEachTimeTheGameHasRead() {
        // Clock 1 is taken. With resendPending false the three field-34 packets that follow are
        // set aside, not swapped in.
        link.waiting.add(packet(new int[] {0, 1, 2}, GameStateCodec.intToBytes(1)));
        server.readPacket();
        GameCanvas.resendPending = false;
        for (int clock = 10; clock < 13; clock++) {
            link.waiting.add(packet(new int[] {0, 1, 2, 34}, GameStateCodec.intToBytes(clock), new byte[1]));
            server.readPacket();
        }
        assertEquals(1, GameStateCodec.bytesToInt(BluetoothServer.lastPacket, GameCanvas.fieldOffsets[2]));
        for (int clock = 10; clock < 13; clock++) {
            // Each time the game has read, readPacket finds no new link data and returns false. It
            // still hands over the next packet set aside, oldest first, and clears resendPending
            // again.
            GameCanvas.resendPending = true;
            assertFalse(server.readPacket());
            assertEquals(clock, GameStateCodec.bytesToInt(BluetoothServer.lastPacket, GameCanvas.fieldOffsets[2]));
            assertFalse(GameCanvas.resendPending);
        }
        assertArrayEquals(new byte[] {7, 0, 0, 0, 4}, java.util.Arrays.copyOf(BluetoothServer.lastPacket, 5));
    }

    @Test
    public void monitorCountsWaitingDataAsContactAndReportsTheLinkLostAfterTheTimeout() throws Exception {
        // currentTime is set by hand, so the monitor's clock moves only when the test moves it;
        // the packet waiting is the contact it must notice.
        GameCanvas.currentTime = 10000;
        GameCanvas.timeoutMs = 3000;
        GameCanvas.connectionMonitor = new ConnectionMonitor(server);
        link.waiting.add(packet(new int[] {0, 1, 2}, GameStateCodec.intToBytes(1)));
        GameCanvas.connectionMonitor.start();
        Phone.waitFor(() -> GameCanvas.connectionAlive, 2000);
        assertEquals(10000, GameCanvas.lastSeenTime);
        // The short wait shows the monitor leaves linkState at 1 while contact holds.
        Thread.sleep(100);
        assertEquals(1, GameCanvas.linkState);

        // 13001 is 3001 ms after the last contact at 10000, past the 3000 ms timeout, so the
        // monitor ends with linkState -1.
        GameCanvas.currentTime = 13001;
        Phone.waitFor(() -> ConnectionMonitor.finished, 2000);
        assertEquals(-1, GameCanvas.linkState);
        assertFalse(GameCanvas.connectionAlive);
    }
}
