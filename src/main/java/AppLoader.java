/*
 * Fetches data from a server for a MIDlet and turns the reply into either a table or checked
 * bytes. The constructor reads three app properties and a stored UUID. sendRequest and sendCommand
 * put ggiKey, the UUID and a parameter into a '|'-separated string, encode it six bits per
 * character and hand it to an HttpFetcher. getStatus reports the fetcher's busy or failed state
 * before the last code set here. process or decodePayload then turn a finished reply into a table
 * of up to 128 entries or into bytes checked against a trailing CRC32.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppLoader
{
  private HttpFetcher loader;
  private int status;
  private String playerUrl;
  private String downloadUrl;
  private String uuid;
  /**
   * parseTable sets this to true when a reply fails to parse; HttpFetcher reads it on every fetch
   * and close to choose POST over GET.
   */
  public static boolean usePost  = false;
  /**
   * Static, so each new AppLoader overwrites the key that every instance sends.
   */
  private static String ggiKey;
  /**
   * Parallel arrays indexed by entry number; parseTable keeps slots from entryCount up at null or
   * zero.
   */
  private String     names[]     = new String[128];
  private String     extras[]    = new String[128];
  private int        flags[]     = new int[128];
  private int        offsets[]   = new int[128];
  private int        entryCount  = 0;
  /**
   * Bytes from the last decodePayload call, with the four CRC bytes still at the end.
   */
  private byte       payload[]   = null;
  /**
   * Built once by initCrcTable and shared by all instances.
   */
  private static int crcTable[];

  public AppLoader(MIDlet midlet)
  {
    System.out.println("construct");
    // All three properties must be present; otherwise loader stays null and no UUID is read.
    playerUrl = midlet.getAppProperty("XPlayerURL");
    downloadUrl = midlet.getAppProperty("XPlayDWURL");
    ggiKey = midlet.getAppProperty("GGI");
    if (playerUrl != null && ggiKey != null && downloadUrl != null)
    {
      loader = new HttpFetcher();
      System.gc();
      RecordStore store = null;
      boolean closePending = false;
      try
      {
        try
        {
          closePending = true;
          // Creates the store if it is absent. Record 1 holds the UUID as raw bytes, turned into a
          // String with the platform default charset. An empty store leaves uuid as the empty
          // string.
          store = RecordStore.openRecordStore("UUID", true);
          if (store.getNumRecords() >= 1)
          {
            byte record[] = store.getRecord(1);
            uuid = new String(record);
            closePending = false;
          }
          else
          {
            uuid = "";
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      catch (Error err)
      {
        // on an error the store is only closed while still marked pending
        if (closePending)
          try
          {
            store.closeRecordStore();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        throw err;
      }
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // The table is static, so only the first instance to reach this line builds it.
      initCrcTable();
    }
  }

  public final int getStatus()
  {
    // Busy wins over failed. Each send sets status to -100, so a finished reply that has not been
    // passed to process or decodePayload still shows -100.
    return loader.isBusy() ? -1 : (loader.isFailed() ? -2 : status);
  }

  public final void cancel()
  {
    if (Utils.isDisabled())
      return;
    loader.closeConnection();
  }

  public final void reset()
  {
    loader.reset();
  }

  /**
   * Packs the bytes into 6-bit groups, low bits first, so three bytes become four characters. For
   * bytes b0 b1 b2: char0 is b0 bits 0-5, char1 is b0 bits 6-7 plus b1 bits 0-3, char2 is b1 bits
   * 4-7 plus b2 bits 0-1, and char3 is b2 bits 2-7.
   */
  private static String encode(String text)
  {
    int inIndex = 0;
    // bitPos counts the bits of src[inIndex] not yet emitted; 8 means the whole byte.
    int bitPos = 8;
    int outIndex = 0;
    // Upper bound on the output size: one spare slot when 8*len divides by 6, two otherwise. For 3
    // bytes that is 24/6+1 = 5 slots for 4 characters, and the String built at the end uses only
    // outIndex of them.
    int outLen = text.length() * 8 / 6;
    if (text.length() * 8 % 6 != 0)
      outLen += 2;
    else
      outLen++;
    byte src[] = text.getBytes();
    byte out[] = new byte[outLen];
    while (inIndex < text.length())
    {
      int value = (src[inIndex] & 255) >> 8 - bitPos;
      if (bitPos < 6)
      {
        inIndex++;
        if (inIndex < text.length())
        {
          value |= src[inIndex] << bitPos;
          bitPos += 2;
        }
      }
      else
      {
        bitPos -= 6;
        if (bitPos == 0)
        {
          bitPos = 8;
          inIndex++;
        }
      }
      // Drops sign-extended and higher bits, leaving a value from 0 to 63.
      value &= 63;
      // Maps 0-25 to 'a'-'z', 26-51 to 'A'-'Z', 52-61 to '0'-'9', 62 to '_' and 63 to '-';
      // decodePayload reverses this.
      if (value < 26)
        value += 97;
      else
      {
        if (value < 52)
          value += 39;
        else
        {
          if (value < 62)
            value -= 4;
          else
          {
            if (value == 62)
              value = 95;
            else
              value = 45;
          }
        }
      }
      out[outIndex++] = (byte)value;
    }
    return new String(out, 0, outIndex);
  }

  /**
   * Returns field number index of a '|'-separated string, counting from 0. For "3|2|a|", index 0
   * gives "3", 1 gives "2", 2 gives "a", 3 gives "" and 4 gives null.
   */
  private static String getField(String text, int index)
  {
    int remaining = 0;
    int start = 0;
    // The search starts at 1, so a bar at position 0 becomes part of field 0.
    int end = text.indexOf('|', 1);
    for (remaining = index; remaining > 0; remaining--)
    {
      if (start == -1)
        return null;
      start = end;
      end = text.indexOf('|', end + 1);
    }
    if (start == -1)
      return null;
    if (end == -1)
      end = text.length();
    // For index > 0, start points at the bar before the field and is moved past it.
    if (index > 0)
      start++;
    if (start == end)
      return "";
    if (start > end)
      return null;
    try
    {
      char chars[] = new char[end - start];
      text.getChars(start, end, chars, 0);
      return new String(chars);
    }
    catch (IndexOutOfBoundsException e)
    {
      return null;
    }
  }

  public final void sendRequest(String param)
  {
    // Cancels any fetch in progress before the new one is queued.
    loader.closeConnection();
    String request = "f|15|i|" + ggiKey + "|u|" + uuid + "|p|" + param + "|";
    request = encode(request);
    status = -100;
    loader.fetch(downloadUrl, request);
  }

  public final void process()
  {
    // Parses only a finished, non-failed fetch that has a reply; otherwise status is left
    // unchanged.
    if (!loader.isBusy() && !loader.isFailed() && loader.result != null)
      parseTable(loader.result);
  }

  /**
   * Field 1 is a reply code: 1 sets status 31, and any value other than 3 sets 32. For 3, field 2
   * is the entry count (1 to 128), and each entry takes four fields in order: name, offset, extra,
   * flags. So entry k starts at field 3+4k. For example "x|3|1|n|10||2|" gives one entry: name n,
   * offset 10, no extra, flags 2.
   */
  private boolean parseTable(String response)
  {
    // Clears every slot first so entries from an earlier reply never survive.
    for (int slot = 0; slot < 128; slot++)
    {
      names[slot] = extras[slot] = null;
      flags[slot] = offsets[slot] = 0;
    }
    entryCount = 0;
    String field = getField(response, 1);
    try
    {
      // A missing field 1 makes parseInt throw, which goes to the catch below.
      if (Integer.parseInt(field) == 1)
      {
        status = 31;
        return false;
      }
      if (Integer.parseInt(field) != 3)
      {
        status = 32;
        return false;
      }
      field = getField(response, 2);
      entryCount = Integer.parseInt(field);
      if (entryCount <= 0 || entryCount > names.length)
      {
        entryCount = 0;
        status = 32;
        return false;
      }
      int fieldIndex = 3;
      for (int entry = 0; entry < entryCount; entry++)
      {
        // A field past the end of the reply comes back null, so length() throws into the catch.
        field = getField(response, fieldIndex++);
        if (field.length() != 0)
          names[entry] = field;
        else
          names[entry] = null;
        field = getField(response, fieldIndex++);
        offsets[entry] = Integer.parseInt(field);
        field = getField(response, fieldIndex++);
        if (field.length() != 0)
          extras[entry] = field;
        else
          extras[entry] = null;
        field = getField(response, fieldIndex++);
        flags[entry] = Integer.parseInt(field);
      }
    }
    catch (Exception e)
    {
      // A parse failure switches later fetches to POST and calls OnlineDbScreen.setState(6).
      // Control then still reaches status 0 and returns true, and entryCount keeps the parsed
      // count even when fewer entries were filled.
      e.printStackTrace();
      usePost = true;
      OnlineDbScreen.setState(6);
    }
    status = 0;
    return true;
  }

  public final String getName()
  {
    // Null when the table is empty or the first name field was empty.
    return names[0];
  }

  public final void sendCommand(String param)
  {
    // The connection is closed even when param is null and nothing is sent; the request differs
    // from sendRequest only in its f value.
    loader.closeConnection();
    if (param == null)
      return;
    String request = "f|5|i|" + ggiKey + "|u|" + uuid + "|p|" + param + "|";
    request = encode(request);
    status = -100;
    loader.fetch(downloadUrl, request);
  }

  /**
   * Maps each character back to its 6-bit value, with characters outside the alphabet becoming 0,
   * and repacks the values into bytes, low bits first. It then checks the trailing CRC: status
   * becomes 0 on a match and 40 on a mismatch or when fewer than five bytes come out.
   */
  public final void decodePayload()
  {
    if (!loader.isBusy() && !loader.isFailed() && loader.result != null)
    {
      int shift = 6;
      String text = loader.result;
      byte digits[] = text.getBytes();
      for (int pos = 0; pos < digits.length; pos++)
      {
        byte ch = digits[pos];
        if (ch >= 97 && ch <= 122)
          ch -= 97;
        else
        {
          if (ch >= 65 && ch <= 90)
            ch -= 39;
          else
          {
            if (ch >= 48 && ch <= 57)
              ch += 4;
            else
            {
              if (ch == 95)
                ch = 62;
              else
              {
                if (ch == 45)
                  ch = 63;
                else
                  ch = 0;
              }
            }
          }
        }
        digits[pos] = ch;
      }
      int inIndex = 0;
      int outIndex = 0;
      // Four characters hold three bytes. For example 4 chars give 24/8 = 3 slots and 6 chars give
      // 36/8 = 4; leftover bits that cannot fill a byte are dropped.
      byte decoded[] = new byte[text.length() * 6 / 8];
      while (inIndex < text.length())
      {
        // 6 - shift is the number of bits of this character already used by the previous byte.
        int value = (digits[inIndex] & 63) >> 6 - shift;
        if (shift > 0)
        {
          inIndex++;
          if (inIndex < text.length())
          {
            value |= digits[inIndex] << shift;
            shift -= 2;
            if (shift <= 0)
            {
              shift = 6;
              inIndex++;
            }
            decoded[outIndex] = (byte)value;
            outIndex++;
          }
        }
      }
      byte trimmed[] = new byte[outIndex];
      System.arraycopy(decoded, 0, trimmed, 0, outIndex);
      payload = trimmed;
      int valid = 0;
      byte data[] = payload;
      if (payload.length >= 5)
      {
        // trailing four bytes hold a little-endian CRC32 of the rest
        int crcPos = data.length - 4;
        int expected = data[crcPos] & 255;
        expected |= (data[crcPos + 1] & 255) << 8;
        expected |= (data[crcPos + 2] & 255) << 16;
        expected |= (data[crcPos + 3] & 255) << 24;
        // Table-driven CRC32: start at all ones, take one byte per step, invert at the end. Here
        // crc >> 8 & 16777215 gives the same result as an unsigned shift.
        int crc = -1;
        for (int f = 0; f < crcPos; f++)
        {
          int tableIndex = (crc ^ data[f]) & 255;
          crc = crc >> 8 & 16777215;
          crc ^= crcTable[tableIndex];
        }
        valid = ~crc;
        valid = expected == valid ? 1 : 0;
      }
      if (valid != 0)
        status = 0;
      else
        status = 40;
    }
  }

  public final byte[] getPayload()
  {
    if (Utils.isDisabled())
      return null;
    // Returns the stored array itself; it is null before the first decode.
    return payload;
  }

  /**
   * Fills the 256-entry lookup for the reflected CRC32 polynomial; -306674912 is that polynomial
   * written as a signed int.
   */
  private static void initCrcTable()
  {
    if (crcTable == null)
    {
      crcTable = new int[256];
      for (int entry = 0; entry < 256; entry++)
      {
        int value = entry;
        for (int bit = 0; bit < 8; bit++)
        {
          if ((value & 1) != 0)
          {
            int polynomial = -306674912;
            // The unsigned shift clears the top bit before the polynomial is XORed in.
            value >>>= 1;
            value ^= polynomial;
          }
          else
            value >>>= 1;
        }
        crcTable[entry] = value;
      }
    }
  }
}
