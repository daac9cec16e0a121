/*
 * Serializes game state into numbered blocks of the shared outgoing buffer and decodes the same
 * blocks from the received buffer, for a two-player session. Each block starts at
 * fieldOffsets[field]. A writer packs values into sendBuffer and marks the block's bit in
 * validBitsB, adding its size to dirtyCount. A reader first checks the block's bit in validBitsA
 * and then unpacks into GameCanvas, Player2, Unit or Hud state. Several blocks are shared by more
 * than one writer/reader pair, so a block carries whichever payload was written last. Narrow
 * integers are split into low bytes plus high bits packed into a shared byte, and the reader
 * reassembles and sign-corrects them.
 */
import javax.microedition.lcdui.Graphics;

public final class GameStateCodec extends GameCanvas {

   /**
    * Per-team copies of the 14 fifteen-byte rows of the grid block, filled on the first
    * readGridRow call that finds the block present; later calls read only this cache.
    */
   private static byte[][] receivedRows;
   /**
    * Next stateBuf record index that writeTrackIds sends once its delay has run out; negative
    * means the cycle restarts at the newest record.
    */
   private static int trackCursor = -1;
   /**
    * Scores last decoded from the track or score block; these are compared with the team scores
    * before being copied into them.
    */
   private static int trackCount0 = 0;
   private static int trackCount1 = 0;
   /**
    * Frames the scroll overlay stays up after its block stops arriving; it is set to 1 on each
    * frame that carries the block and decremented on every call.
    */
   private static int overlayHoldFrames;
   /**
    * Battle mode sent as one byte; -1 goes out as 255, and the reader stores 255 rather than -1.
    */
   public static int battleMode = -1;
   public static int pendingFlagFrames = 0;   // remaining frames that carry the pending flags in field 16
   public static int pendingFlagValue = 0;    // value OR'd into bit 6 of field 16
   public static int pendingValue = 0;        // value OR'd into bits 2-5 of field 16
   /**
    * Last camera position that was received, put back on frames where the camera block is missing.
    */
   private static int savedCameraX;
   private static int savedCameraY;
   /**
    * Bit masks decoded by readFireCommand; they are held until readFireState copies them into the
    * remote slot of the fire arrays.
    */
   private static int remoteFire0;
   private static int remoteFire1;
   private static int remoteFire2;
   /**
    * Set when a fire command has been decoded and cleared once readFireState has applied it, so a
    * command is applied on only one frame.
    */
   private static boolean remoteFirePending = false;


   /**
    * Block size is the distance to the next block's offset, since the offsets are cumulative.
    */
   private static void markBlockDirty(int field) {
      markBlockDirtySized(field, fieldOffsets[field + 1] - fieldOffsets[field]);
   }

   /**
    * Counts a block toward dirtyCount only when its outgoing bit is not already set, so writing a
    * block twice in one frame adds its size once. For example, field 19 maps to byte 2 and bit 3
    * of validBitsB.
    */
   private static void markBlockDirtySized(int field, int size) {
      if(!isSlotValid(field, 1)) {
         dirtyCount += size;
         int byteIndex = field >> 3;
         byte bits = validBitsB[byteIndex];
         int bit = field % 8;
         validBitsB[byteIndex] = (byte)(bits | 1 << bit);
      }

   }

   /**
    * Big-endian: 0x01020304 becomes the bytes 1, 2, 3, 4, matching bytesToInt.
    */
   public static byte[] intToBytes(int value) {
      byte[] bytes = new byte[4];
      bytes[0] = (byte)(value >> 24);
      bytes[1] = (byte)(value >> 16);
      bytes[2] = (byte)(value >> 8);
      bytes[3] = (byte)value;
      return bytes;
   }

   /**
    * Each byte is masked with 255 so that sign extension of a negative byte cannot spill into the
    * higher bytes.
    */
   public static int bytesToInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   /**
    * Writes the milliseconds since clockBase into the clock block. The first call, or any call
    * after a reset, rebases clockBase to now, so the first value sent is 0.
    */
   public static void writeElapsedTime() {
      int offset = fieldOffsets[2];
      long now = System.currentTimeMillis();
      if(timeReset || clockBase == 0L) {

         clockBase = now;
         timeReset = false;
         System.out.println("0set time at=" + clockBase);
      }

      elapsedClock = (int)(now - clockBase);
      // Once the elapsed time reaches two billion ms, the next call rebases the clock. This keeps
      // the cast to int below the int limit of 2,147,483,647.
      if(elapsedClock >= 2000000000) {
         timeReset = true;
      }

      System.arraycopy(intToBytes(elapsedClock), 0, sendBuffer, offset, 4);
      markBlockDirty(2);
   }

   /**
    * Reads the peer clock straight from the raw packet. Player 1 rebases its own clock when the
    * peer reports 0, and localClock is then measured against the (possibly new) base for
    * syncClock.
    */
   public static void readRemoteClock(byte[] packet) {
      if(isSlotValid(2, 0)) {
         long now = System.currentTimeMillis();
         remoteClock = bytesToInt(packet, fieldOffsets[2]);
         if(remoteClock == 0 && localPlayer == 1) {

            clockBase = now;
            System.out.println("1set time at=" + clockBase);
            clockDrift = 0;
         }

         localClock = (int)(now - clockBase);
      }

   }

   /**
    * Only player 1 corrects its clock, and only forward. If the remote reads 5000 and the local
    * clock 4800, clockBase moves back 200 ms, clockDrift grows by 200 and localClock becomes 5000
    * minus any time since the read.
    */
   public static void syncClock() {
      long now = System.currentTimeMillis();

      if(remoteClock > localClock && localPlayer == 1) {

         clockBase -= remoteClock - localClock;
         clockDrift += remoteClock - localClock;
         localClock = (int)(now - clockBase);
         System.out.println("sycn time at=" + clockBase);
      }

      // These sums accumulate over at most 20 samples and are then cleared together with the
      // counter.
      clockErrorSum += localClock - remoteClock;
      driftSum += localClock - clockDrift;
      ++syncSampleCount;
      if(syncSampleCount >= 20) {

         syncSampleCount = 0;
         clockErrorSum = 0;
         driftSum = 0;
      }

   }

   public static int elapsedMillis() {
      return (int)(System.currentTimeMillis() - clockBase);
   }

   /**
    * The summary block begins with tag 2, which separates it from the status-flag payload (tag 1)
    * that shares block 32. The tag is followed by the unit index, the low bytes of its four raw
    * values, and one byte holding bits 8-11 of the third value in its low nibble and bits 8-11 of
    * the fourth value in its high nibble.
    */
   public static void writeUnitSummary(int var0) {
      int var1 = fieldOffsets[32];
      sendBuffer[var1++] = 2;
      sendBuffer[var1] = (byte)var0;
      int var2 = var0 << 2;
      sendBuffer[var1 + 1] = (byte)rawValues[var2];
      sendBuffer[var1 + 2] = (byte)rawValues[var2 + 1];
      sendBuffer[var1 + 3] = (byte)rawValues[var2 + 2];
      sendBuffer[var1 + 4] = (byte)rawValues[var2 + 3];
      byte var6 = (byte)(rawValues[var2 + 2] >> 8 & 15);
      byte var5 = (byte)(rawValues[var2 + 3] >> 4 & 240);
      sendBuffer[var1 + 5] = (byte)(var6 + var5);
      markBlockDirty(32);
   }

   /**
    * Runs only when the block is present and tagged 2; the tag check also steps the read position
    * past the tag. The unit index times 4 selects the unit's four raw values, and the first two of
    * these carry only 8 bits.
    */
   public static void readUnitSummary() {
      int var0 = fieldOffsets[32];
      if(isSlotValid(32, 0) && recvBuffer[var0++] == 2) {
         int var1 = (recvBuffer[var0] & 255) << 2;
         rawValues[var1] = recvBuffer[var0 + 1] & 255;
         rawValues[var1 + 1] = recvBuffer[var0 + 2] & 255;
         rawValues[var1 + 2] = recvBuffer[var0 + 3] & 255 | (recvBuffer[var0 + 5] & 15) << 8;
         rawValues[var1 + 3] = recvBuffer[var0 + 4] & 255 | (recvBuffer[var0 + 5] & 240) << 4;
         // Turns the 12-bit fields back into signed values. For example, -5 is sent as 4091, which
         // is above 2048, so 4096 is subtracted to give -5. A value of exactly 2048 stays
         // positive.
         if(rawValues[var1 + 2] > 2048) {
            rawValues[var1 + 2] -= 4096;
         }

         if(rawValues[var1 + 3] > 2048) {
            rawValues[var1 + 3] -= 4096;
         }
      }

   }

   /**
    * Block layout: a 4-byte total length (two bytes per short plus a 16-byte header), three 4-byte
    * header ints, then the shorts little-endian. With 3 shorts, the length is 22.
    */
   public static void writeMapTable() {

      int var0 = fieldOffsets[33];
      int var1 = (shortValueCount << 1) + 16;
      System.arraycopy(intToBytes(var1), 0, sendBuffer, var0, 4);

      System.arraycopy(intToBytes(tableHeader0), 0, sendBuffer, var0 + 4, 4);
      System.arraycopy(intToBytes(tableHeader1), 0, sendBuffer, var0 + 8, 4);
      System.arraycopy(intToBytes(tableHeader2), 0, sendBuffer, var0 + 12, 4);


      // var0 is incremented inside the loop, so entry i lands at 16+2i and 17+2i relative to the
      // original offset. Each iteration therefore fills the next pair of bytes.
      for(int var2 = 0; var2 < shortValueCount; ++var2) {
         sendBuffer[var0 + 16 + var2] = (byte)shortValues[var2];
         sendBuffer[var0 + 17 + var2] = (byte)(shortValues[var2] >> 8);
         ++var0;
      }

      markBlockDirtySized(33, var1);
   }

   /**
    * Rebuilds shortValues from block 33 and takes the count from element 0. The header ints go
    * into tempInts rather than back into the table header fields.
    */
   public static void readMapTable() {

      int var0 = fieldOffsets[33];
      if(isSlotValid(33, 0)) {

         // The short count is the length minus the 16-byte header, halved. It is then capped by
         // the array size and by the bytes left in recvBuffer, so a corrupt length cannot read
         // past either.
         int var1 = bytesToInt(recvBuffer, var0) - 16 >> 1;
         if(var1 > shortValues.length) {
            var1 = shortValues.length;
         }

         int var4 = recvBuffer.length - var0 - 16 >> 1;
         if(var1 > var4) {
            var1 = var4;
         }

         tempInts[0] = bytesToInt(recvBuffer, var0 + 4);
         tempInts[1] = bytesToInt(recvBuffer, var0 + 8);
         tempInts[2] = bytesToInt(recvBuffer, var0 + 12);


         for(int var2 = 0; var2 < var1; ++var2) {
            // The same in-loop increment of var0 as in the writer steps two bytes per short; the
            // high byte is masked to 0xFF00 to undo sign extension.
            shortValues[var2] = (short)(recvBuffer[var0 + 16 + var2] & 255 | recvBuffer[var0 + 17 + var2] << 8 & 0xFF00);
            ++var0;
         }

         shortValueCount = shortValues[0];
      }
   }

   /**
    * Adds an entry with no extra word (-1 marker) and a zero low bit in the third word.
    */
   public static void addEntry(int var0, int var1, int var2, boolean var3, boolean var4, int var5, int var6, boolean var7) {
      addEntryFull(var0, var1, var2, var3, var4, var5, var6, var7, -1, 0, 0, 0);
   }

   public static void addEntry(int var0, int var1, int var2, boolean var3, boolean var4, int var5, int var6, boolean var7, int var8) {
      addEntryFull(var0, var1, var2, var3, var4, var5, var6, var7, -1, 0, 0, var8);
   }

   /**
    * Stores one entry as five shorts, but only while entryMode is on and both getExtent results
    * are at most 512. Word 0 is kind<<8 plus var6. Words 1 and 2 are the two coordinates shifted
    * left with their flags in bit 0. Word 3 is var5<<1 with var11 in bit 0. Word 4 is the extra
    * word or 0. var7 decides whether the entry adds to entryCount, but entryPos advances in every
    * accepted case.
    */
   public static void addEntryFull(int var0, int var1, int var2, boolean var3, boolean var4, int var5, int var6, boolean var7, int var8, int var9, int var10, int var11) {
      if(entryMode && getExtent(var1) <= 512 && getExtent(var2) <= 512) {
         entries[entryPos++] = (short)((var0 << 8) + var6);
         entries[entryPos++] = (short)((var1 << 1) + (var3 ? 1:0));
         entries[entryPos++] = (short)((var2 << 1) + (var4 ? 1:0));
         entries[entryPos++] = (short)(var5 << 1 | var11);
         if(var8 == -1) {
            entries[entryPos++] = 0;
         } else {
            // Bits 8-9 of the extra word hold var10; -1 is stored as 512, which is the bit pattern
            // 2 in those bits. var9 sits in the low bits and var8 in bit 11.
            entries[entryPos++] = (short)((var10 == -1?512:var10 << 8) | var9 | var8 << 11);
         }

         if(var7) {
            ++entryCount;
         }
      }

   }

   /**
    * Encodes each five-short entry as 7 bytes after a count byte. Bytes 2-4 carry the low 8 bits
    * of var11, var9 and var10, and byte 5 gathers their bits 8-9 plus var7 in bit 6.
    */
   public static void writeEntries() {

      int var0 = fieldOffsets[34];
      sendBuffer[var0++] = (byte)entryCount;


      for(int var1 = 0; var1 < entryPos; var1 += 5) {

         int var2 = entries[var1] >> 8 & 255;
         int var3 = entries[var1] & 255;
         int var9 = entries[var1 + 1] >> 1;
         int var10 = entries[var1 + 2] >> 1;
         int var8 = entries[var1 + 1] & 1;
         int var4 = entries[var1 + 2] & 1;
         int var11 = entries[var1 + 3] >> 1;
         int var7 = entries[var1 + 3] & 1;
         int var5 = var1 + 4;
         sendBuffer[var0++] = (byte)var2;
         sendBuffer[var0++] = (byte)((var3 & 255) << 1 | var8);
         sendBuffer[var0++] = (byte)var11;
         sendBuffer[var0++] = (byte)var9;
         sendBuffer[var0++] = (byte)var10;
         // The three (x & 768) terms move bits 8-9 of var11 to bits 4-5, of var9 to bits 2-3 and
         // of var10 to bits 0-1 of one byte.
         sendBuffer[var0++] = (byte)(var7 << 6 | (var11 & 768) >> 4 | (var9 & 768) >> 6 | (var10 & 768) >> 8);
         // Only kinds 0 and 1 carry the extra word. Its byte holds bit 11 in bit 7, bits 8-9 in
         // bits 5-6 and the low nibble in bits 1-4. The second coordinate flag is in bit 0 for
         // every kind.
         if(var2 == 0 || var2 == 1) {
            var2 = entries[var5] >> 11 & 1;
            var3 = entries[var5] & 255;
            var10 = entries[var5] >> 8 & 3;
            sendBuffer[var0++] = (byte)(var2 << 7 | var10 << 5 | (var3 & 15) << 1 | var4);
         } else {
            sendBuffer[var0++] = (byte)var4;
         }
      }

      // The size counted is based on entryCount, which includes only entries added with var7 set.
      markBlockDirtySized(34, entryCount * 7 + 1);
   }

   /**
    * Without a new block, the counts saved after the last decode are restored, which keeps the
    * previous frame's entries. With a block, every entry is decoded and re-added through addEntry,
    * so entryPos must already point where the decoded list should start.
    */
   public static void readEntries() {

      if(!isSlotValid(34, 0)) {
         entryCount = savedEntryCount;
         entryPos = savedEntryPos;
      } else {

         int var1 = fieldOffsets[34];
         entryCount = recvBuffer[var1];


         ++var1;

         for(int var0 = 0; var0 < entryCount; ++var0) {

            try {

               int var9 = recvBuffer[var1] & 255;
               int var10 = recvBuffer[var1 + 1] >> 1 & 127;
               // Each coordinate is rebuilt from its low byte plus the two bits that writeEntries
               // placed in byte 5, shifted back to bits 8-9.
               int var5 = recvBuffer[var1 + 2] & 255 | recvBuffer[var1 + 5] << 4 & 768;
               int var6 = recvBuffer[var1 + 3] & 255 | recvBuffer[var1 + 5] << 6 & 768;
               // Ten-bit values above 512 are read as negative; for example, 1000 becomes -24.
               if(var6 > 512) {
                  var6 -= 1024;
               }

               int var2 = recvBuffer[var1 + 4] & 255 | recvBuffer[var1 + 5] << 8 & 768;
               if(var2 > 512) {
                  var2 -= 1024;
               }

               boolean var3 = (recvBuffer[var1 + 1] & 1) == 1;
               boolean var4 = (recvBuffer[var1 + 6] & 1) == 1;
               int var7 = recvBuffer[var1 + 5] >> 6 & 1;
               // addEntryFull stores nothing unless entryMode is on, so it is switched on for this
               // one call and then off again.
               entryMode = true;
               if(var9 != 0 && var9 != 1) {
                  if(var9 == 2) {
                     addEntry(var9, var6, var2, var3, var4, var5, var10, false, var7);
                  } else {
                     addEntry(var9, var6, var2, var3, var4, var5, var10, false);
                  }
               } else {
                  int var8;
                  // Pattern 2 in bits 5-6 is how the writer encodes var10 = -1 (stored as 512), so
                  // it is mapped back to -1.
                  if((var8 = recvBuffer[var1 + 6] >> 5 & 3) == 2) {
                     var8 = -1;
                  }

                  addEntryFull(var9, var6, var2, var3, var4, var5, var10, false, recvBuffer[var1 + 6] >> 7 & 1, recvBuffer[var1 + 6] >> 1 & 15, var8, var7);
               }

               entryMode = false;
               var1 += 7;
            } catch (Exception var11) {

               var11.printStackTrace();
            }
         }

         savedEntryCount = entryCount;
         savedEntryPos = entryPos;
      }
   }

   /**
    * Sent only when the point lies within 0..176 by 0..220, the same area drawRadarBars clips to,
    * so both coordinates fit in an unsigned byte.
    */
   public static void writeTouchPoint(int x, int y) {
      if(x <= 176 && x >= 0 && y <= 220 && y >= 0) {

         int var2 = fieldOffsets[23];
         sendBuffer[var2] = (byte)x;
         sendBuffer[var2 + 1] = (byte)y;
         markBlockDirty(23);
      }

   }

   /**
    * Draws the overlay cursor frame at the peer's touch point, shifted by the camera into world
    * coordinates.
    */
   public static void drawCursor(Graphics var0) {

      int var1 = fieldOffsets[23];
      if(isSlotValid(23, 0)) {

         int var2 = recvBuffer[var1] & 255;
         var1 = recvBuffer[var1 + 1] & 255;
         Hud.overlay.drawX = var2 + cameraX;
         Hud.overlay.drawY = var1 + cameraY;
         Hud.overlay.setFrame(20, true);
         Hud.overlay.paint(var0, cameraX, cameraY);
      }

   }

   /**
    * The command is the top byte of block 1. Values above 11 become -1, and the shift keeps the
    * sign, so a top byte of 0x80 or more yields a negative value that is returned as it is.
    */
   public static int readRemoteCommand() {

      if(!isSlotValid(1, 0)) {
         return -1;
      }

      int var0;
      if((var0 = readIntAt(1) >> 24) > 11) {
         var0 = -1;
      }

      return var0;
   }

   /**
    * Sends the local version number so the peer can compare it with its own.
    */
   public static void writeStatusCode() {

      writeInt(11, OnlineDbScreen.currentVersion);
      markBlockDirty(11);
   }

   /**
    * Returns 0 when no status block arrived, 1 when the peer's version equals ours and -1
    * otherwise.
    */
   public static int readStatusCode() {

      if(!isSlotValid(11, 0)) {

         return 0;
      }

      if(readIntAt(11) == OnlineDbScreen.currentVersion) {
         return 1;
      }

      return -1;
   }

   /**
    * Only the first value goes on the wire; both values are kept locally in selX and selY.
    */
   public static void writeSelection(int var0, int var1) {

      int var2 = fieldOffsets[6];
      sendBuffer[var2] = (byte)var0;
      selX = var0;

      selY = var1;
      markBlockDirty(6);
   }

   public static int readSelectionSlot() {

      int var0 = fieldOffsets[6];
      if(!isSlotValid(6, 0)) {


         return -1;
      } else {

         // Returned as a signed byte, so a sent 255 comes back as -1.
         return recvBuffer[var0];
      }
   }

   /**
    * With validBitsA and validBitsB cleared, isSlotValid returns false in both modes afterwards.
    */
   public static void releaseBuffers() {

      tempBuffer = null;
      BluetoothServer.receiveBuffer = null;
      sendBuffer = null;
      recvBuffer = null;

      validBitsB = null;

      validBitsA = null;

   }

   public static void writeSelectorState() {

      int var0 = fieldOffsets[12];
      // Index in bits 0-4 (0..31) and level in bits 5-7, followed by the local player's mode byte.
      sendBuffer[var0] = (byte)(selectorIndex[localPlayer] & 31 | selectorLevel[localPlayer] << 5);
      sendBuffer[var0 + 1] = (byte)Player2.modes[localPlayer];
      markBlockDirty(12);
   }

   /**
    * Decodes the peer's selector into the slots indexed by 1 - localPlayer and derives that
    * player's limit and max from the level. In each mapped level the two add up to 10; levels 5-7
    * leave them unchanged.
    */
   public static void readSelectorState() {

      int var0 = fieldOffsets[12];
      if(isSlotValid(12, 0)) {

         selectorIndex[1 - localPlayer] = recvBuffer[var0] & 31;

         selectorLevel[1 - localPlayer] = recvBuffer[var0] >> 5 & 7;

         Player2.modes[1 - localPlayer] = recvBuffer[var0 + 1] & 255;

         if(selectorLevel[1 - localPlayer] == 4) {

            limits[1 - localPlayer] = 0;
            maxes[1 - localPlayer] = 10;
         } else if(selectorLevel[1 - localPlayer] == 3) {

            limits[1 - localPlayer] = 3;
            maxes[1 - localPlayer] = 7;
         } else if(selectorLevel[1 - localPlayer] == 2) {

            limits[1 - localPlayer] = 5;
            maxes[1 - localPlayer] = 5;
         } else if(selectorLevel[1 - localPlayer] == 1) {

            limits[1 - localPlayer] = 7;
            maxes[1 - localPlayer] = 3;
         } else if(selectorLevel[1 - localPlayer] == 0) {


            limits[1 - localPlayer] = 10;
            maxes[1 - localPlayer] = 0;
         }

         // The peer's team is team0 when we are player 1 and team1 otherwise.
         Player2 var3 = localPlayer == 1 ? Player2.team0: Player2.team1;

         var3.selectUnitIndex(selectorIndex[1 - localPlayer]);
         if(selectorLevel[1 - localPlayer] == 2) {

            var3.cooldown = 0;
            return;
         }

         // Shift binds looser than minus, so this computes (limit - 5) * 2. Level 4 gives (0 - 5)
         // * 2 = -10, and level 0 gives 10.
         var3.cooldown = limits[1 - localPlayer] - 5 << 1;
      }

   }

   public static void writeLockState(int var0) {

      int var1 = fieldOffsets[29];
      sendBuffer[var1] = (byte)var0;
      markBlockDirty(29);
   }

   /**
    * A lock value equal to lastLock is ignored, so only a change triggers setSelectedState.
    */
   public static void readLockState() {

      int var0 = fieldOffsets[29];
      if(isSlotValid(29, 0)) {

         int var1 = recvBuffer[var0] & 255;
         if(var1 != lastLock) {
            GameCanvas.setSelectedState(true, 1, var1);

         }
      }

   }

   /**
    * Layout: one flag byte, then 2 x 12 shorts little-endian, for 49 bytes. Short (row r, column
    * c) starts at 1 + 2c + 24r.
    */
   public static void writeCalibration() {

      int var0 = fieldOffsets[31];
      int var1 = var0 + 1;
      sendBuffer[var0] = (byte)(flagH ? 1 : 0);



      for(var0 = 0; var0 < 2; ++var0) {
         for(int var2 = 0; var2 < 12; ++var2) {

            sendBuffer[var1 + (var2 << 1) + (var0 * 12 << 1)] = (byte)statTable[var0][var2];
            sendBuffer[var1 + (var2 << 1) + 1 + (var0 * 12 << 1)] = (byte)(statTable[var0][var2] >> 8);
         }
      }

      markBlockDirty(31);
   }

   public static void readCalibration() {

      int var0 = fieldOffsets[31];
      int var1 = var0 + 1;
      if(isSlotValid(31, 0)) {


         // Only 0 or 1 changes the flag; any other byte leaves it as it was.
         if(recvBuffer[var0] == 1) {
            flagH = true;
         } else if(recvBuffer[var0] == 0) {
            flagH = false;
         }


         for(var0 = 0; var0 < 2; ++var0) {
            for(int var2 = 0; var2 < 12; ++var2) {

               // The low byte is masked to 0..255 and the high byte shifted and masked into
               // 0xFF00, so the 16 bits come back unchanged.
               statTable[var0][var2] = (short)(recvBuffer[var1 + (var2 << 1) + (var0 * 12 << 1)] & 255);
               statTable[var0][var2] |= recvBuffer[var1 + (var2 << 1) + 1 + (var0 * 12 << 1)] << 8 & 0xFF00;
            }
         }
      }

   }

   /**
    * Shares block 33 with the map table. A 4-byte length of 420 (2 teams x 14 rows x 15 bytes) is
    * followed by 14 rows per team: rows 0-10 come from the units' writeTo and rows 11-13 from
    * extraRows[team*3 + row-11].
    */
   public static void writeGridData() {

      int var0 = fieldOffsets[33];
      System.arraycopy(intToBytes(420), 0, sendBuffer, var0, 4);
      var0 += 4;


      for(int var1 = 0; var1 < 2; ++var1) {
         for(int var2 = 0; var2 < 14; ++var2) {
            byte[] var4;
            if(var2 < 11) {
               Player2.teams[var1].units[var2].writeTo(unitBytes);
               var4 = unitBytes;
            } else {
               var4 = extraRows[var1 * 3 + var2 - 11];
            }
            System.arraycopy(var4, 0, sendBuffer, var0 + var2 * 15 + var1 * 210, 15);
         }
      }

      markBlockDirty(33);
   }

   /**
    * Returns a fresh 15-byte row. It is all zeros when there is no cache and the block is absent,
    * in which case the cache is not built and a later call can still fill it.
    */
   public static byte[] readGridRow(int team, int row) {
      int var2 = fieldOffsets[33] + 4;
      byte[] var3 = new byte[15];
      if(receivedRows == null) {
         if(!isSlotValid(33, 0)) {

            return var3;
         }

         receivedRows = new byte[2][210];


         for(int var4 = 0; var4 < 2; ++var4) {
            for(int var5 = 0; var5 < 14; ++var5) {

               // Team t, row r sits at 4 + 15r + 210t inside block 33, the same layout
               // writeGridData uses.
               System.arraycopy(recvBuffer, var2 + var5 * 15 + var4 * 15 * 14, receivedRows[var4], var5 * 15, 15);
            }
         }
      }

      System.arraycopy(receivedRows[team], row * 15, var3, 0, 15);

      return var3;
   }

   /**
    * Tag 1 tells this payload apart from the unit summary (tag 2) in the shared block 32. Then
    * come 22 status bytes, 11 per team.
    */
   public static void writeStatusFlagsAll() {

      int var0 = fieldOffsets[32];
      int var1 = var0 + 1;
      sendBuffer[var0] = 1;

      for(var0 = 0; var0 < 2; ++var0) {
         for(int var2 = 0; var2 < 11; ++var2) {

            sendBuffer[var1 + var2 + var0 * 11] = (byte)Player2.teams[var0].units[var2].status;
         }
      }

      markBlockDirty(32);
   }

   public static void readStatusFlagsAll() {

      int var0 = fieldOffsets[32];
      int var1 = var0 + 1;
      if(isSlotValid(32, 0) && recvBuffer[var0] == 1) {


         for(var0 = 0; var0 < 2; ++var0) {
            for(int var2 = 0; var2 < 11; ++var2) {

               // Applied only when the block is present and tagged 1.
               Player2.teams[var0].units[var2].status = recvBuffer[var1 + var2 + var0 * 11] & 255;
            }
         }
      }

   }

   public static void writeCursor() {

      int var0 = fieldOffsets[28];
      // Selector slot in bits 0-6 and the active team in bit 7, followed by the cursor X and Y as
      // big-endian ints.
      sendBuffer[var0] = (byte)(selectorSlot & 255 | Player2.activeTeam << 7);
      System.arraycopy(intToBytes(Hud.cursor.posX), 0, sendBuffer, var0 + 1, 4);
      System.arraycopy(intToBytes(Hud.cursor.posY), 0, sendBuffer, var0 + 5, 4);
      markBlockDirty(28);
   }

   public static void readCursor() {

      int var0 = fieldOffsets[28];
      if(isSlotValid(28, 0)) {

         // The shift keeps the sign, but the mask with 1 still yields the original bit 7.
         Player2.activeTeam = recvBuffer[var0] >> 7 & 1;
         selectorSlot = recvBuffer[var0] & 127;
         Hud.cursor.posX = bytesToInt(recvBuffer, var0 + 1);
         Hud.cursor.posY = bytesToInt(recvBuffer, var0 + 5);
      }

   }

   /**
    * Ten bytes: stateA..stateH as single bytes, then a byte with stateFlag in bit 0 and stateBit
    * in bit 1, then stateI.
    */
   public static void writeStats() {

      int var1 = fieldOffsets[19];
      sendBuffer[var1] = (byte)stateA;
      sendBuffer[var1 + 1] = (byte)stateB;
      sendBuffer[var1 + 2] = (byte)stateC;
      sendBuffer[var1 + 3] = (byte)stateD;
      sendBuffer[var1 + 4] = (byte)stateE;
      sendBuffer[var1 + 5] = (byte)stateF;
      sendBuffer[var1 + 6] = (byte)stateG;
      sendBuffer[var1 + 7] = (byte)stateH;
      sendBuffer[var1 + 8] = (byte)(stateFlag ? 1 : 0);
      sendBuffer[var1 + 8] += (byte)(stateBit << 1);
      sendBuffer[var1 + 9] = (byte)stateI;

      markBlockDirty(19);
   }

   public static void readStats() {

      if(isSlotValid(19, 0)) {

         int var2 = fieldOffsets[19];
         stateA = recvBuffer[var2] & 255;
         stateB = recvBuffer[var2 + 1] & 255;
         stateC = recvBuffer[var2 + 2] & 255;
         stateD = recvBuffer[var2 + 3] & 255;
         stateE = recvBuffer[var2 + 4] & 255;
         stateF = recvBuffer[var2 + 5] & 255;
         int var0 = recvBuffer[var2 + 6] & 255;

         // The old stateG is compared before it is overwritten, so a change updates the peer's
         // player slot first.
         if(stateG != var0) {
            GameCanvas.updateSlot(1 - localPlayer, GameCanvas.playerSlots[1 - localPlayer], 0);
         }

         stateG = var0;


         stateH = recvBuffer[var2 + 7] & 255;
         // bit 0 carries the flag, bit 1 carries stateBit
         stateFlag = (recvBuffer[var2 + 8] & 1) == 1;
         stateBit = recvBuffer[var2 + 8] >> 1 & 1;
         stateI = recvBuffer[var2 + 9] & 255;
         // In phase 0 the two flags are derived from the freshly received stateC and stateI.
         if(phase == 0) {
            flagZ = stateC != 1;
            flagA = stateI == 0;
         }

      }

   }

   /**
    * Sends the indexes of the two selected units, with -1 (255 on the wire) when a unit is missing
    * or has stateCode -1, plus team1's lastSelected.
    */
   public static void writeSlotIds() {

      int var0 = fieldOffsets[24];
      int var2 = -1;
      int var3 = -1;
      if(Unit.selectedPair != null) {
         if(Unit.selectedPair[0] != null) {
            if(Unit.selectedPair[0].stateCode != -1) {
               var3 = Unit.selectedPair[0].index;
            }
         }

         if(Unit.selectedPair[1] != null && Unit.selectedPair[1].stateCode != -1) {
            var2 = Unit.selectedPair[1].index;
         }
      }


      sendBuffer[var0] = (byte)var3;
      sendBuffer[var0 + 1] = (byte)var2;
      sendBuffer[var0 + 2] = (byte)Player2.team1.lastSelected;
      markBlockDirty(24);
   }

   /**
    * Does not consult the received block bit; 255 in either slot byte leaves the current selection
    * unchanged.
    */
   public static void readSlotIds() {

      int var0 = fieldOffsets[24];
      int var2 = recvBuffer[var0] & 255;

      int var1 = recvBuffer[var0 + 1] & 255;
      Player2.team1.lastSelected = recvBuffer[var0 + 2] & 255;
      if(var2 != 255) {

         Unit.selectedPair[0] = Player2.team0.units[var2];
      }

      if(var1 != 255) {
         // Whether the second index refers to team1 or team0 depends on stateZ; with any other
         // stateZ the second slot is not set.
         if(GameCanvas.stateZ == 7) {

            Unit.selectedPair[1] = Player2.team1.units[var1];
            return;
         }

         if(GameCanvas.stateZ == 8) {

            Unit.selectedPair[1] = Player2.team0.units[var1];
            return;
         }
      }

   }

   /**
    * Unit index in bits 0-5, var2 in bit 6 and team 1 in bit 7.
    */
   public static void writeStatusFlags(int var0, int var1, boolean var2) {

      int var3 = fieldOffsets[26];
      sendBuffer[var3] = (byte)(var1 & 63);
      sendBuffer[var3] = (byte)(sendBuffer[var3] | (var0 == 1?128:0));
      sendBuffer[var3] = (byte)(sendBuffer[var3] | (var2?64:0));
      markBlockDirty(26);
   }

   public static void readStatusFlags() {

      if(isSlotValid(26, 0)) {

         int var0 = fieldOffsets[26];
         boolean var1;
         if((recvBuffer[var0] & 128) == 0) {

            var1 = false;
         } else {

            var1 = true;
         }
         boolean var2;
         if((recvBuffer[var0] & 64) != 0) {
            var2 = true;
         } else {
            var2 = false;
         }

         int var3 = recvBuffer[var0] & 63;


         // Bit 7 picks the team and the low 6 bits pick the unit within it.
         GameCanvas.selectUnit(Player2.teams[var1 ? 1 : 0].units[var3], var2);


      }

   }

   /**
    * Builds a 29-byte block of unit references. Byte 0 is selA's id, 1-8 its position, 9 a flag
    * set, 10 mode and flagD, 11 control and stateCode, 12 hp, 13 armor and 14 the link counter.
    * Byte 15 is targetA's id with 16-23 its position. Bytes 24-28 are five more ids. Each id is
    * size<<6 combined with the unit index, and -1 (255) means none.
    */
   public static void writeUnitLinks() {

      int var0 = fieldOffsets[25];
      int var1 = -1;
      int var2 = -1;
      int var3 = -1;
      int var4 = -1;
      int var5 = -1;
      int var6 = -1;
      int var7 = -1;
      int var8 = 0;
      int var9 = 0;
      int var10 = 0;
      int var11 = 0;
      int var12 = 0;
      int var13 = 0;
      int var14 = 0;
      int var15 = 0;
      if(Unit.selA != null) {

         var8 = Unit.selA.info.size;
         var1 = Unit.selA.index;
      }

      if(Player2.targetA != null) {

         var9 = Player2.targetA.info.size;
         var2 = Player2.targetA.index;
      }

      int var16 = 0;
      if(Unit.selB != null) {

         var10 = Unit.selB.info.size;
         var3 = Unit.selB.index;
         // The selB id byte gains bit 5 while selTimer is below 15.
         var16 = Unit.selTimer < 15 ? 1 : 0;
      }

      if(Player2.targetB != null) {

         var11 = Player2.targetTeam.teamSize;
         var4 = Player2.targetB.index;
      }

      if(Player2.targetC != null) {

         var12 = Player2.targetC.info.size;
         var5 = Player2.targetC.index;
      }


      // targetD is sent only when its amount is positive; the amount goes into bits 4-5 of its id
      // byte.
      if(Player2.targetD != null && Player2.targetD.amount > 0) {

         var13 = Player2.targetD.info.size;
         var6 = Player2.targetD.index;
         var15 = Player2.targetD.amount;
      }

      if(Unit.selC != null) {

         var14 = Unit.selC.info.size;
         var7 = Unit.selC.index;
      }

      // The selection shared with GameCanvas is updated on every write, including when the units
      // are null.
      GameCanvas.selectedUnits[0] = Unit.selA;
      GameCanvas.selectedUnits[1] = Player2.targetA;
      sendBuffer[var0] = (byte)var1;
      sendBuffer[var0 + 15] = (byte)var2;
      if(var1 != -1) {

         sendBuffer[var0] = (byte)(var8 << 6 | var1);
         System.arraycopy(intToBytes(Unit.selA.posX), 0, sendBuffer, var0 + 1, 4);
         System.arraycopy(intToBytes(Unit.selA.posY), 0, sendBuffer, var0 + 5, 4);
         // Byte 9: bit 0 is set when kind is not -1, bit 1 flagF, bit 2 team0 ready and bit 3
         // team1 ready. flagF is cleared once it has been sent.
         sendBuffer[var0 + 9] = (byte)(Unit.selA.info.kind == -1 ? 0 : 1);
         sendBuffer[var0 + 9] = (byte)(sendBuffer[var0 + 9] | (GameCanvas.flagF?2:0));
         sendBuffer[var0 + 9] = (byte)(sendBuffer[var0 + 9] | (Player2.team0.ready?4:0));
         sendBuffer[var0 + 9] = (byte)(sendBuffer[var0 + 9] | (Player2.team1.ready?8:0));
         sendBuffer[var0 + 10] = (byte)(Unit.selectedMode << 1);
         sendBuffer[var0 + 10] = (byte)((Unit.selA.flagD?1:0) | sendBuffer[var0 + 10]);
         int var17 = Player2.hasControl() ? 1 : 0;
         sendBuffer[var0 + 11] = (byte)(var17 << 1 | Unit.selA.stateCode);
         sendBuffer[var0 + 12] = (byte)Unit.selA.hp;
         sendBuffer[var0 + 13] = (byte)Unit.selA.armor;
         sendBuffer[var0 + 14] = (byte)Player2.linkCounter;
         GameCanvas.flagF = false;
      }

      if(var2 != -1) {

         sendBuffer[var0 + 15] = (byte)(var9 << 6 | var2);
         System.arraycopy(intToBytes(Player2.targetA.posX), 0, sendBuffer, var0 + 16, 4);
         System.arraycopy(intToBytes(Player2.targetA.posY), 0, sendBuffer, var0 + 20, 4);
      }

      sendBuffer[var0 + 24] = (byte)var3;
      if(var3 != -1) {

         sendBuffer[var0 + 24] = (byte)(var10 << 6 | var3 | (var16 != 0 ? 32 : 0));
      }

      sendBuffer[var0 + 25] = (byte)var4;
      if(var4 != -1) {

         sendBuffer[var0 + 25] = (byte)(var11 << 6 | var4);
      }

      sendBuffer[var0 + 26] = (byte)var5;
      if(var5 != -1) {

         sendBuffer[var0 + 26] = (byte)(var12 << 6 | var5);
      }

      sendBuffer[var0 + 27] = (byte)var6;
      if(var6 != -1) {

         sendBuffer[var0 + 27] = (byte)(var13 << 6 | var6 | var15 << 4);
      }

      sendBuffer[var0 + 28] = (byte)var7;
      if(var7 != -1) {

         sendBuffer[var0 + 28] = (byte)(var14 << 6 | var7);
      }

      markBlockDirty(25);
   }

   /**
    * Each id byte of 255 leaves that reference unchanged. Otherwise bit 6 selects the team, and
    * the low bits select the unit.
    */
   public static void readUnitLinks() {

      int var0 = fieldOffsets[25];
      int var1 = recvBuffer[var0] & 255;
      int var2 = recvBuffer[var0 + 15] & 255;
      int var3 = recvBuffer[var0 + 24] & 255;
      int var4 = recvBuffer[var0 + 25] & 255;
      int var5 = recvBuffer[var0 + 26] & 255;
      int var6 = recvBuffer[var0 + 27] & 255;
      int var7 = recvBuffer[var0 + 28] & 255;
      if(var1 != 255) {

         (Unit.selA = Player2.teams[var1 >> 6 & 1].units[var1 & 191]).resetUnit();
         Unit.selA.posX = bytesToInt(recvBuffer, var0 + 1);
         Unit.selA.posY = bytesToInt(recvBuffer, var0 + 5);
         // each flag in this byte has its own bit
         GameCanvas.flagF = (recvBuffer[var0 + 9] >> 1 & 1) == 1;
         Player2.team0.ready = (recvBuffer[var0 + 9] >> 2 & 1) == 1;
         Player2.team1.ready = (recvBuffer[var0 + 9] >> 3 & 1) == 1;
         // Bit 0 only says whether kind was -1, so any other kind comes back as 1.
         Unit.selA.info.kind = (recvBuffer[var0 + 9] & 1) == 0 ? -1:1;
         Unit.selectedMode = recvBuffer[var0 + 10] >> 1;
         Unit.selA.flagD = (recvBuffer[var0 + 10] & 1) == 1;
         Unit.selA.stateCode = recvBuffer[var0 + 11] & 1;
         GameCanvas.flagN = (recvBuffer[var0 + 11] >> 1 & 1) == 1;
         Unit.selA.hp = recvBuffer[var0 + 12] & 255;
         Unit.selA.armor = recvBuffer[var0 + 13] & 255;
         Player2.linkCounter = recvBuffer[var0 + 14] & 255;
      }

      if(var2 != 255) {

         Player2.targetA = Player2.teams[var2 >> 6 & 1].units[var2 & 15];
         Player2.targetA.posX = bytesToInt(recvBuffer, var0 + 16);
         Player2.targetA.posY = bytesToInt(recvBuffer, var0 + 20);
      }

      if(var3 != 255) {

         Unit.selB = Player2.teams[var3 >> 6 & 1].units[var3 & 15];
      }

      // Besides the unit, the team index, the team and the team-local index are all set from this
      // one byte.
      if(var4 != 255) {
         int var8 = var4 >> 6 & 1;
         int var9;
         Player2.teamIndex = var9 = var4 & 15;
         Player2.targetB = Player2.teams[var8].units[var9];
         Player2.targetTeamIndex = var8;
         Player2.targetTeam = Player2.teams[var8];
      }

      if(var5 != 255) {

         Player2.targetC = Player2.teams[var5 >> 6 & 1].units[var5 & 15];
      }

      if(var6 != 255) {

         Player2.targetD = Player2.teams[var6 >> 6 & 1].units[var6 & 15];
         // Bits 4-5 carry the amount, and an amount of 2 also puts targetD into mode 1.
         Player2.targetD.amount = var6 >> 4 & 3;
         if(Player2.targetD.amount == 2) {
            Player2.targetD.mode = 1;
         }
      }

      if(var7 != 255) {

         Unit.selC = Player2.teams[var7 >> 6 & 1].units[var7 & 15];
      }

   }

   /**
    * Sends both scores and one 6-byte record of stateBuf, with its index, whenever the scores sum
    * to at least 1. While trackDelay is not negative it counts down and sends the newest record.
    * After that the index cycles down to 0 and then starts again at the newest. For example,
    * scores 2 and 1 send records 2, 1, 0, 2, ...
    */
   public static void writeTrackIds() {

      int var1 = fieldOffsets[27];
      sendBuffer[var1] = (byte) Player2.team0.score;

      sendBuffer[var1 + 1] = (byte)Player2.team1.score;

      int var0 = Player2.team0.score + Player2.team1.score - 1;
      if(var0 >= 0) {

         if(trackDelay < 0) {

            if(trackCursor < 0) {


               trackCursor = var0 - 1;
            } else {

               var0 = trackCursor--;
            }
         } else {

            --trackDelay;
         }

         sendBuffer[var1 + 2] = (byte)var0;
         System.arraycopy(GameCanvas.stateBuf, var0 * 6, sendBuffer, var1 + 3, 6);
         markBlockDirty(27);
      }

   }

   /**
    * Takes the peer's scores, copies the record into stateBuf at index*6 and redraws the scene.
    * The index byte is signed, so it must stay below 128.
    */
   public static void readTrackIds(Graphics var0) {

      int var1 = fieldOffsets[27];
      if(isSlotValid(27, 0)) {

         trackCount0 = recvBuffer[var1];
         trackCount1 = recvBuffer[var1 + 1];
         if(trackCount0 != Player2.team0.score || trackCount1 != Player2.team1.score) {

            Player2.team0.score = trackCount0;
            Player2.team1.score = trackCount1;

         }

         byte var2 = recvBuffer[var1 + 2];
         System.arraycopy(recvBuffer, var1 + 3, GameCanvas.stateBuf, var2 * 6, 6);
         GameCanvas.drawScene(var0);
      }

   }

   /**
    * cellCount and selectorSlot each use bits 0-6, with the boolean in bit 7 of the same byte.
    */
   public static void writeCounters() {

      int var0 = fieldOffsets[18];
      sendBuffer[var0] = (byte)cellSize;
      sendBuffer[var0 + 1] = (byte)screenDirty;

      sendBuffer[var0 + 2] = (byte)bgState;
      sendBuffer[var0 + 3] = (byte)(cellCount & 255 | (cellRadius ? 128 : 0));
      sendBuffer[var0 + 4] = (byte)(selectorSlot & 255 | (cellTimer ? 128 : 0));
      markBlockDirty(18);
   }

   public static void readCounters() {

      if(isSlotValid(18, 0)) {

         int var0 = fieldOffsets[18];
         cellSize = recvBuffer[var0] & 255;
         screenDirty = recvBuffer[var0 + 1] & 255;
         bgState = recvBuffer[var0 + 2] & 255;

         cellCount = recvBuffer[var0 + 3] & 127;
         // The byte is sign-extended, so shifting by 8 leaves all ones when bit 7 was set and zero
         // otherwise. For example, 0x85 gives cellCount 5 and cellRadius true.
         cellRadius = (recvBuffer[var0 + 3] >> 8 & 1) == 1;

         selectorSlot = recvBuffer[var0 + 4] & 127;
         cellTimer = (recvBuffer[var0 + 4] >> 8 & 1) == 1;
      }

   }

   /**
    * Block 20 repeats the two scores without the track record, for readers that need only the
    * scores.
    */
   public static void writeScores() {

      int var0 = fieldOffsets[20];
      sendBuffer[var0] = (byte)Player2.team0.score;
      sendBuffer[var0 + 1] = (byte)Player2.team1.score;
      markBlockDirty(20);
   }

   public static void readScores() {

      if(isSlotValid(20, 0)) {

         trackCount0 = recvBuffer[fieldOffsets[20]] & 255;
         trackCount1 = recvBuffer[fieldOffsets[20] + 1] & 255;
         if(trackCount0 != Player2.team0.score || trackCount1 != Player2.team1.score) {

            Player2.team0.score = trackCount0;
            Player2.team1.score = trackCount1;

         }
      }

   }

   /**
    * Power mode goes in the high nibble and the radar setting in the low nibble. Radar 7, or radar
    * 3 during play state 8, is sent as 0 unless the radar is enabled.
    */
   public static void writeRadarSetting() {

      int var0 = fieldOffsets[9];
      int var1 = Unit.selRadar;
      if((Unit.selRadar == 7 || var1 == 3 && Player2.playState == 8) && !Player2.radarEnabled) {

         var1 = 0;
      }

      sendBuffer[var0] = (byte)(Unit.powerMode << 4 | var1);
      markBlockDirty(9);
   }

   /**
    * A missing block sets errorFlag. A present block is applied only while selA exists with
    * stateCode 1.
    */
   public static void readRadarSetting() {

      if(!isSlotValid(9, 0)) {

         GameCanvas.errorFlag = true;
         return;
      }

      if(Unit.selA != null && Unit.selA.stateCode == 1) {

         int var0 = fieldOffsets[9];
         int var1;
         if((var1 = recvBuffer[var0] >> 4 & 15) < 0) {

            var1 = 15;
         }

         int var2;
         // Only radar values 2, 3, 5 and 7 are accepted; anything else sets errorFlag and leaves
         // power and radar as they are. Value 7 updates only the power mode.
         if((var2 = recvBuffer[var0] & 15) != 5 && var2 != 2 && var2 != 3 && var2 != 7) {

            GameCanvas.errorFlag = true;
         } else {

            Unit.powerMode = var1;
            if(var2 != 7) {

               Unit.selRadar = var2;
            }

            GameCanvas.errorFlag = false;
         }

         if(var2 != 0) {

            System.out.println("s_radar=" + Unit.selRadar + " s_power=" + Unit.powerMode);
         }

         radarUpdated = 1;
      }

   }

   /**
    * The scroll overlay reads these four bytes as bar width 0, bar X 1, bar width 1, and a fourth
    * byte that must be 1 for the bars to be applied.
    */
   public static void writeQuad(int var0, int var1, int var2, int var3) {

      int var4 = fieldOffsets[10];
      sendBuffer[var4] = (byte)var0;
      sendBuffer[var4 + 1] = (byte)var1;
      sendBuffer[var4 + 2] = (byte)var2;
      sendBuffer[var4 + 3] = (byte)var3;
      markBlockDirty(10);
   }

   /**
    * Draws the overlay sprite and blacks out the two bar regions, where 255 in a bar value means
    * 0. It then centres sprite 4 on radarX.
    */
   public static void drawRadarBars(Graphics var0) {

      if(GameCanvas.overlayShown && (Player2.playState == 0 && GameCanvas.selectorSlot != 99 || Player2.overlayForced)) {

         var0.setClip(GameCanvas.overlayBaseX, GameCanvas.overlayBaseY, GameCanvas.spriteSheet.widths[2], GameCanvas.spriteSheet.heights[2]);
         GameCanvas.spriteSheet.draw(var0, 2, GameCanvas.overlayBaseX, GameCanvas.overlayBaseY, 0);
         var0.setClip(0, 0, 176, 220);
         var0.setColor(0);
         int var1 = GameCanvas.spriteSheet.heights[2] - 2;
         var0.fillRect(GameCanvas.overlayBaseX + 1, GameCanvas.overlayBaseY + 1, GameCanvas.barWidth0 == 255 ? 0 : GameCanvas.barWidth0, var1);
         var0.fillRect(GameCanvas.barX1 == 255 ? 0 : GameCanvas.barX1, GameCanvas.overlayBaseY + 1, GameCanvas.barWidth1 == 255 ? 0 : GameCanvas.barWidth1, var1);
         byte var2 = GameCanvas.spriteSheet.widths[4];
         int var3 = GameCanvas.radarX - (var2 + 1 >> 1);
         GameCanvas.spriteSheet.draw(var0, 4, var3, GameCanvas.overlayBaseY - 2, 0);
      }

   }

   /**
    * Shows the overlay while block 10 arrives and for one frame after it stops. The post-decrement
    * makes the first frame without the block still see a count of 1.
    */
   public static void updateScrollPosition() {

      boolean var1 = isSlotValid(10, 0);
      int var10 = overlayHoldFrames-- > 0 ? 1 : 0;
      if(var1) {

         overlayHoldFrames = 1;
      }

      if(var1 || var10 != 0) {
         int var9 = 0;
         if(var1) {

            if((recvBuffer[fieldOffsets[10] + 3] & 255) == 1) {

               GameCanvas.barWidth0 = recvBuffer[fieldOffsets[10]] & 255;
               GameCanvas.barX1 = recvBuffer[fieldOffsets[10] + 1] & 255;
               GameCanvas.barWidth1 = recvBuffer[fieldOffsets[10] + 2] & 255;
               var9 = 1;
            }
         } else if(GameCanvas.overlayShown && var10 != 0) {
            var9 = 1;
         }

         if(var9 != 0) {

            GameCanvas.overlayShown = true;
            // Holding the key with mask 1024 stops the sweep. From then on each frame sends the
            // current radarX through command field 12 instead of moving it.
            if(GameCanvas.isKeyHeld(1024)) {
               GameCanvas.radarFlag = false;
            }

            if(!GameCanvas.radarFlag) {

               writeCommandByte(12, GameCanvas.radarX);
               return;
            }

            // The marker moves 6 px per frame between overlayBaseX and overlayBaseX + 67. For
            // example, with a base of 10, moving right from 76 gives 82, which is clamped to 77,
            // and the direction reverses.
            if((GameCanvas.radarX += GameCanvas.radarMovingRight ? 6 : -6) >= GameCanvas.overlayBaseX + 67) {

               GameCanvas.radarX = GameCanvas.overlayBaseX + 67;
               GameCanvas.radarMovingRight = false;
               return;
            }

            if(GameCanvas.radarX <= GameCanvas.overlayBaseX) {

               GameCanvas.radarX = GameCanvas.overlayBaseX;
               GameCanvas.radarMovingRight = true;
               return;
            }
         } else {

            // Once the overlay ends during play state 0, the sweep restarts from the middle (base
            // + 33), moving right and running.
            if(Player2.playState == 0) {

               GameCanvas.radarMovingRight = true;
               GameCanvas.radarX = GameCanvas.overlayBaseX + 33;
               GameCanvas.radarFlag = true;
            }

            GameCanvas.overlayShown = false;
         }
      }

   }

   /**
    * Field 8 has special rules. Value 3 is sent as 204 when cfgTrue is set and is not written at
    * all otherwise, and a value of 204 passed in directly is never written. Every other field
    * takes the byte as given.
    */
   public static void writeCommandByte(int field, int value) {
      int offset = fieldOffsets[field];
      if(field != 8 || (value != 3 || GameCanvas.cfgTrue) && value != 204) {
         if(field == 8 && value == 3) {

            value = 204;
         }


         sendBuffer[offset] = (byte)value;
         markBlockDirty(field);
      }

   }

   /**
    * Reads the byte without checking whether the block arrived this frame.
    */
   public static int readByteAt(int field) {
      return recvBuffer[fieldOffsets[field]] & 255;
   }

   public static void writeBattleMode() {

      int var0 = fieldOffsets[15];
      sendBuffer[var0] = (byte)battleMode;
      markBlockDirty(15);
   }

   public static void readBattleMode() {

      if(isSlotValid(15, 0)) {

         int var0 = fieldOffsets[15];
         battleMode = recvBuffer[var0] & 255;
      }

   }

   /**
    * Ten team flags go out as two 5-bit masks: flags 0-4 in the first byte and 5-9 in the second.
    */
   public static void writeTeamFlags() {

      int var1 = fieldOffsets[14];
      int var2 = 0;
      int var3 = 0;
      for(int var5 = 0; var5 < 5; ++var5) {
         if(Player2.teamFlags[var5]) {

            var2 |= 1 << var5;
         }
         if(Player2.teamFlags[var5 + 5]) {

            var3 |= 1 << var5;
         }
      }

      sendBuffer[var1] = (byte)var2;
      sendBuffer[var1 + 1] = (byte)var3;
      markBlockDirty(14);
   }

   public static void readTeamFlags() {

      if(isSlotValid(14, 0)) {

         int var3 = fieldOffsets[14];
         int var0 = recvBuffer[var3] & 255;
         int var1 = recvBuffer[var3 + 1] & 255;

         for(int var2 = 0; var2 < 5; ++var2) {
            if(((var0 >> var2 & 1) == 1)) {

               Player2.teamFlags[var2] = true;
            } else {

               Player2.teamFlags[var2] = false;
            }

            if((var1 >> var2 & 1) == 1) {

               Player2.teamFlags[var2 + 5] = true;
            } else {

               Player2.teamFlags[var2 + 5] = false;
            }
         }
      }

   }

   /**
    * Byte 0 is the match state and byte 1 the selected slot, or 255 when there is none. Byte 2
    * holds flags: bit 0 reset, bit 1 forced overlay, bits 2-5 pendingValue, bit 6 pendingFlagValue
    * and bit 7 marking that a pending pair is present. The pending pair repeats for
    * pendingFlagFrames frames.
    */
   public static void writeHeader() {
      int var0 = fieldOffsets[16];


      sendBuffer[var0] = (byte) Player2.matchState;

      if (Player2.hasSlotSelection) {
         sendBuffer[var0 + 1] = (byte) (Player2.selectedSlot & 0xFF);
      } else {
         sendBuffer[var0 + 1] = (byte) 0xFF;
      }

      byte flags = 0;
      if (GameCanvas.resetFlag) {
         flags = (byte) (flags | 1);
      }
      if (Player2.overlayForced) {
         flags = (byte) (flags | 2);
      }

      if (pendingFlagFrames > 0) {
         flags = (byte)(flags | (pendingValue & 0xF) << 2);
         flags = (byte)(flags | (pendingFlagValue & 1) << 6);
         flags = (byte)(flags | 0x80);
         pendingFlagFrames--;
      }

      // The reset flag is cleared after every header, so a reset request goes out in only one
      // header.
      GameCanvas.resetFlag = false;

      sendBuffer[var0 + 2] = flags;

      markBlockDirty(16);

   }

   public static void readHeader() {

      if(isSlotValid(16, 0)) {

         int var0 = fieldOffsets[16];
         Player2.matchState = recvBuffer[var0] & 255;
         // Match state 4 rolls back units added beyond the previous count, first for the leaving
         // team and then for teamSlots[1]. The surplus is replayed through applyUnit, all 11 units
         // are refreshed, and the current count is set back to the previous one.
         if(Player2.matchState == 4) {

            if(GameCanvas.leavingTeam != -1) {

                for(int var1 = 0; var1 < GameCanvas.unitCountsCur[GameCanvas.leavingTeam] - GameCanvas.unitCountsPrev[GameCanvas.leavingTeam]; ++var1) {

                    unitIndex = var1;
                    // For team 1 with a current count of 3 and a previous count of 1, two units
                    // are applied, reading unitData 9 and 6 and then 10 and 7.
                    GameCanvas.applyUnit(GameCanvas.leavingTeam, GameCanvas.unitData[6 * GameCanvas.leavingTeam + var1 + 6 - GameCanvas.unitCountsCur[GameCanvas.leavingTeam]], GameCanvas.unitData[6 * GameCanvas.leavingTeam + var1 + 3 - GameCanvas.unitCountsCur[GameCanvas.leavingTeam]]);
                }

                for(int var1 = 0; var1 < 11; ++var1) {

                    Player2.teams[GameCanvas.leavingTeam].units[var1].refresh(true);
                }

                GameCanvas.unitCountsCur[GameCanvas.leavingTeam] = GameCanvas.unitCountsPrev[GameCanvas.leavingTeam];

                GameCanvas.leavingTeam = -1;
            }

            if(GameCanvas.localPlayer != -1 && GameCanvas.teamSlots[1] != -1) {

                for(int var1 = 0; var1 < GameCanvas.unitCountsCur[GameCanvas.teamSlots[1]] - GameCanvas.unitCountsPrev[GameCanvas.teamSlots[1]]; ++var1) {

                    unitIndex = var1;
                    GameCanvas.applyUnit(GameCanvas.teamSlots[1], GameCanvas.unitData[6 * GameCanvas.teamSlots[1] + var1 + 6 - GameCanvas.unitCountsCur[GameCanvas.teamSlots[1]]], GameCanvas.unitData[6 * GameCanvas.teamSlots[1] + var1 + 3 - GameCanvas.unitCountsCur[GameCanvas.teamSlots[1]]]);
                }

                for(int var1 = 0; var1 < 11; ++var1) {

                    Player2.teams[GameCanvas.teamSlots[1]].units[var1].refresh(true);
                }

                GameCanvas.unitCountsCur[GameCanvas.teamSlots[1]] = GameCanvas.unitCountsPrev[GameCanvas.teamSlots[1]];

                GameCanvas.teamSlots[1] = -1;
            }
         }

         int var5 = recvBuffer[var0 + 1] & 255;
         // The peer's slot choice is taken only when no slot has been selected locally.
         if(var5 != 255 && !Player2.hasSlotSelection) {

            Player2.selectSlot(var5);
         }


         if((recvBuffer[var0 + 2] & 1) == 1) {

            GameCanvas.resetSession();
         }

         Player2.overlayForced = (recvBuffer[var0 + 2] >> 1 & 1) == 1;

         if((recvBuffer[var0 + 2] & 128) != 0) {

            try {

               // The byte is sign-extended, but the masks still recover the fields. For example,
               // 0xD4 (-44) gives pending value 5 and flag 1, which select blockState[5*28 + 24 +
               // 728] = 892.
               int var1 = recvBuffer[var0 + 2] >> 2 & 15;
               int var2 = recvBuffer[var0 + 2] >> 6 & 1;
               if(GameCanvas.blockState[var1 * 28 + 24 + var2 * 728] != 3) {

                  GameCanvas.blockState[var1 * 28 + 24 + var2 * 728] = 3;
               }

               return;
            } catch (Exception var4) {

               var4.printStackTrace();
               return;
            }
         }

      }
   }

   /**
    * Block 14 is shared with the team flags, so this overwrites them with the two player numbers.
    */
   public static void writeChangePlayer(int var0, int var1) {

      int var2 = fieldOffsets[14];
      sendBuffer[var2] = (byte)var0;
      sendBuffer[var2 + 1] = (byte)var1;
      System.out.println("Send change player=" + var0 + " to player=" + var1);
      markBlockDirty(14);
   }

   public static void readChangePlayer() {

      if(isSlotValid(14, 0)) {

         int var0 = fieldOffsets[14];
         int var1 = recvBuffer[var0] & 255;
         int var2 = recvBuffer[var0 + 1] & 255;
         GameCanvas.setPlayer(1 - localPlayer, var1, var2);

         System.out.println("Received change player=" + var1 + " to player=" + var2);
      }

   }

   /**
    * X uses 12 bits (low byte, with bits 8-11 in the high nibble of byte 2) and Y uses 11 bits
    * (bits 8-10 in the low three bits), with mirror in bit 3. For example, X 300 and Y 520 give
    * bytes 0x2C, 0x08 and 0x12.
    */
   public static void writeCamera() {

      int var0 = fieldOffsets[21];
      sendBuffer[var0] = (byte)GameCanvas.cameraX;
      sendBuffer[var0 + 1] = (byte)GameCanvas.cameraY;
      sendBuffer[var0 + 2] = (byte)((GameCanvas.cameraY >> 8 & 7) | (GameCanvas.cameraX >> 4 & 240) | (GameCanvas.mirror?8:0));
      markBlockDirty(21);
   }

   public static void readCamera() {

      if(isSlotValid(21, 0)) {

         int var0 = fieldOffsets[21];
         GameCanvas.cameraX = recvBuffer[var0] & 255 | (recvBuffer[var0 + 2] & 240) << 4;
         GameCanvas.cameraY = recvBuffer[var0 + 1] & 255 | (recvBuffer[var0 + 2] & 7) << 8;
         savedCameraX = GameCanvas.cameraX;
         savedCameraY = GameCanvas.cameraY;
         GameCanvas.mirror = (recvBuffer[var0 + 2] & 8) >> 3 == 1;
         if(GameCanvas.cameraX == 0) {

            System.out.println("cam0");
         }
      } else {

         // Without a new camera block the last received position is put back, so anything that
         // moved the camera locally is undone.
         GameCanvas.cameraX = savedCameraX;
         GameCanvas.cameraY = savedCameraY;
      }

   }

   /**
    * Returns the position of the single set bit among bits 0..17. Zero, a value with several bits
    * set, or a higher bit all give 18.
    */
   private static int bitIndex(int bits) {
      for(int bit = 0; bit < 18; ++bit) {
         if(bits == 1 << bit) {

            return bit;
         }
      }

      return 18;
   }

   /**
    * Sent only when some local fire mask is non-zero. Each mask goes as its bit position, and
    * lastFire is sent once and then reset to -1.
    */
   public static void writeFireState() {

      int var0 = fieldOffsets[3];
      if(GameCanvas.fire0[0] != 0 || GameCanvas.fire1[0] != 0 || GameCanvas.fire2[0] != 0) {

         sendBuffer[var0] = (byte)bitIndex(GameCanvas.fire0[0]);

         sendBuffer[var0 + 1] = (byte)bitIndex(GameCanvas.fire1[0]);

         sendBuffer[var0 + 2] = (byte)bitIndex(GameCanvas.fire2[0]);

         sendBuffer[var0 + 3] = (byte)GameCanvas.lastFire;
         GameCanvas.lastFire = -1;
         markBlockDirty(3);
      }

   }

   /**
    * Fills the remote entry of each fire array, index 1, with the decoded masks on the frame after
    * a command, and with 0 otherwise.
    */
   public static void readFireState() {

      if(remoteFirePending) {

         GameCanvas.fire0[1] = remoteFire0;
         GameCanvas.fire1[1] = remoteFire1;
         GameCanvas.fire2[1] = remoteFire2;
         remoteFirePending = false;
         return;
      }

      GameCanvas.fire0[1] = 0;
      GameCanvas.fire1[1] = 0;
      GameCanvas.fire2[1] = 0;

   }

   /**
    * Runs on the raw packet before it becomes recvBuffer, so it tests the block bit in the packet
    * itself.
    */
   public static void readFireCommand(byte[] packet) {
      if(isBitSet(3, packet)) {

         int var2 = fieldOffsets[3];
         // index 18 stands for "no bit"
         int var0 = packet[var2] & 255;
         if(var0 == 18) {

            remoteFire0 = 0;
         } else {

            remoteFire0 = 1 << var0;
         }

         var0 = packet[var2 + 1] & 255;
         if(var0 == 18) {

            remoteFire1 = 0;
         } else {

            remoteFire1 = 1 << var0;
         }

         var0 = packet[var2 + 2] & 255;
         if(var0 == 18) {

            remoteFire2 = 0;
         } else {

            remoteFire2 = 1 << var0;
         }

         var0 = packet[var2 + 3] & 255;
         // A lastFire byte of 255 (sent -1) means no slot. Otherwise that slot gets selfRef as its
         // owner.
         if(var0 != 255) {


            GameCanvas.slotOwners[var0] = GameCanvas.selfRef;

            // 245760 is the mask for bits 14-17, so a lock target is cleared when the peer's first
            // fire mask has none of those bits set.
            if(Unit.lockTargets[1] != -1 && (remoteFire0 & 245760) == 0) {

               Unit.lockTargets[1] = -1;
            }
         }

         remoteFirePending = true;
      }

   }

   /**
    * Same packing as writeCamera, for the camera offset and camFlag. The block is marked dirty
    * even when the bytes are not written.
    */
   public static void writeViewport() {

      int var0 = fieldOffsets[22];
      if(GameCanvas.sendBuffer != null) {

         sendBuffer[var0] = (byte)GameCanvas.camOffsetX;

         sendBuffer[var0 + 1] = (byte)GameCanvas.camOffsetY;
         sendBuffer[var0 + 2] = (byte)((GameCanvas.camOffsetY >> 8 & 7) | (GameCanvas.camOffsetX >> 4 & 240) | (GameCanvas.camFlag?8:0));
      }

      markBlockDirty(22);
   }

   public static void readViewport() {

      if(isSlotValid(22, 0)) {

         int var0 = fieldOffsets[22];
         GameCanvas.camOffsetX = recvBuffer[var0] & 255 | (recvBuffer[var0 + 2] & 240) << 4;
         GameCanvas.camOffsetY = recvBuffer[var0 + 1] & 255 | (recvBuffer[var0 + 2] & 7) << 8;
         GameCanvas.camFlag = (recvBuffer[var0 + 2] & 8) >> 3 == 1;
      }

   }

   /**
    * Writes the int big-endian at the block offset; readIntAt reads it back.
    */
   public static void writeInt(int field, int value) {

      int offset = fieldOffsets[field];
      System.arraycopy(intToBytes(value), 0, sendBuffer, offset, 4);
      markBlockDirty(field);
   }

   /**
    * Puts the five outgoing block-bit bytes at the start of the buffer. That is where isBitSet and
    * anyBitSet look for them in a received packet.
    */
   public static void writeKeyState() {

      System.arraycopy(validBitsB, 0, sendBuffer, 0, 5);
      markBlockDirty(0);
   }

   /**
    * Block 30 is a flag byte followed by two groups of 11 units, 3 bytes each: low X, low Y, and a
    * byte with Y bits 8-11 in the low nibble and X bits 8-11 in the high nibble. That is 67 bytes,
    * the size of unitBuffer.
    */
   public static void writeUnitPos(int var0, int var1, int var2, int var3, boolean var4) {
      int var5 = fieldOffsets[30] + var0 * 3 + 1 + var1 * 11 * 3;
      if(var4) {

         sendBuffer[fieldOffsets[30]] = 1;
      } else {
         sendBuffer[fieldOffsets[30]] = 0;
      }

      sendBuffer[var5] = (byte)var2;
      sendBuffer[var5 + 1] = (byte)var3;
      sendBuffer[var5 + 2] = (byte)(var3 >> 8 & 15 | var2 >> 4 & 240);
      markBlockDirty(30);
   }

   public static int readUnitPos(int var0, int var1) {

      if(isSlotValid(30, 0)) {

         // 33 is 11 * 3, so unit 4 of group 1 starts at offset + 13 + 33 = offset + 46.
         int var3 = fieldOffsets[30] + var0 * 3 + 1 + var1 * 33;
         GameCanvas.unitX = recvBuffer[var3] & 255 | (recvBuffer[var3 + 2] & 240) << 4;
         GameCanvas.unitY = recvBuffer[var3 + 1] & 255 | (recvBuffer[var3 + 2] & 15) << 8;
         if(GameCanvas.unitBuffer == null) {

            GameCanvas.unitBuffer = new byte[67];

         }

         // keep a copy so the last known position survives frames without this block
         int var6 = var0 * 3 + var1 * 11 * 3 + 1;
         GameCanvas.unitBuffer[0] = recvBuffer[fieldOffsets[30]];
         GameCanvas.unitBuffer[var6] = recvBuffer[var3];
         GameCanvas.unitBuffer[var6 + 1] = recvBuffer[var3 + 1];
         GameCanvas.unitBuffer[var6 + 2] = recvBuffer[var3 + 2];
         // The flag byte decides which group is reported: the group asked for when it is 1, and
         // the other group otherwise.
         if(recvBuffer[fieldOffsets[30]] == 1) {

            return var1;
         }

         return 1 - var1;
      }

      // With no block and no cache yet, an empty cache is created and 0 is returned, with unitX
      // and unitY left as they were.
      if(GameCanvas.unitBuffer == null) {

         GameCanvas.unitBuffer = new byte[67];
         return 0;
      }

      int var3 = var0 * 3 + var1 * 11 * 3 + 1;
      GameCanvas.unitX = GameCanvas.unitBuffer[var3] & 255 | (GameCanvas.unitBuffer[var3 + 2] & 240) << 4;
      GameCanvas.unitY = GameCanvas.unitBuffer[var3 + 1] & 255 | (GameCanvas.unitBuffer[var3 + 2] & 15) << 8;
      if(GameCanvas.unitBuffer[0] == 1) {

         return var1;
      }

      return 1 - var1;
   }

   public static int readIntAt(int field) {
      return bytesToInt(recvBuffer, fieldOffsets[field]);
   }

   // mode 0 checks the received block bits, mode 1 the outgoing ones
   public static boolean isSlotValid(int field, int mode) {
      // A null bit array, for example after releaseBuffers, reads as an absent block instead of
      // failing.
      if(mode == 0 && validBitsA == null) {
         return false;
      } else if(mode == 1 && validBitsB == null) {

         return false;
      } else {


         // Field n is bit n % 8 of byte n / 8; for example, field 33 is bit 1 of byte 4.
         int byteIndex = field >> 3;
         int bit = field % 8;

         byte bits;
         if(mode == 0) {

            bits = validBitsA[byteIndex];
         } else {

            bits = validBitsB[byteIndex];
         }
         if(((bits >> bit) & 1) == 1) {

            return true;
         }

         return false;
      }
   }

   /**
    * Reads the same bit layout from the first bytes of a raw packet.
    */
   public static boolean isBitSet(int field, byte[] packet) {
      int byteIndex = field >> 3;
      field %= 8;
      if(((packet[byteIndex] >> field) & 1) == 1) {

         return true;
      } else {

         return false;
      }
   }

   /**
    * Mask 8 is bit 3 of byte 0, which belongs to field 3, the fire block. Clearing it removes that
    * block's size from dirtyCount, but only when the bit was set.
    */
   public static void clearFlagBit8() {
      byte var0 = validBitsB[0];

      if((var0 & 8) != 0) {

         validBitsB[0] = (byte)(var0 & -9);
         dirtyCount -= fieldOffsets[4] - fieldOffsets[3];
      }

   }

   public static void clearBytes(byte[] bytes) {
      if(bytes == null) {

         bytes = new byte[5];
      }

      for(int var1 = 0; var1 < 5; ++var1) {

         bytes[var1] = 0;
      }

   }

   /**
    * Scans the 35 block bits in the first five bytes and returns true at the first set bit.
    */
   public static boolean anyBitSet(byte[] packet) {
      for(int var2 = 0; var2 < 35; ++var2) {

         int var0 = var2 >> 3;
         int var3 = var2 % 8;
         if((packet[var0] >> var3 & 1) == 1) {

            return true;
         }
      }

      return false;
   }

}
