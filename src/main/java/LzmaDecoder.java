/*
 * Decodes LZMA-compressed resources held fully in memory and opens them as data streams.
 * openResource reads a resource and, for packed ones, hands the bytes to decompress. decompress
 * parses the header, resets the probability table and primes the range coder, then decodes
 * literals, matches and repeated matches until the output is full or an end marker appears.
 * decodeBit, the bit-tree helpers and decodeLength all read and update the same static coder state
 * (probs, inBuf, inPos, code, range), so decompressions must not overlap.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class LzmaDecoder {
    /**
     * Adaptive probabilities stored as fractions of 2048; decompress allocates the array when it
     * is null and drops it when done.
     */
    private static short[] probs;
    private static byte[] inBuf;
    /**
     * Next unread byte of inBuf; it advances on every renormalization.
     */
    private static int inPos;
    private static long code;
    private static long range;

    // Decodes one bit with the adaptive probability stored at index i
    private static int decodeBit(int i) {
        int current = probs[i] & 0xffff;
        // Splits range in proportion to the probability; with range 2^32-1 and probability 1024,
        // bound is about half the range.
        long bound = (range >> 11) * current;

        boolean bitZero = code < bound;
        if (bitZero) {
            range = bound;
            // A 0 moves the probability toward 2048 by 1/32 of the gap, so 1024 becomes 1056; a 1
            // lowers it by 1/32 of itself.
            current += (2048 - current) >> 5;
        } else {
            range -= bound;
            code -= bound;
            current -= current >> 5;
        }
        // Keeps range at or above 2^24 by shifting in one more input byte, so the next split keeps
        // its precision.
        if (range < 16777216L) {
            range <<= 8;
            code = (code << 8) | (inBuf[inPos++] & 0xff);
        }
        probs[i] = (short) current;
        return bitZero ? 0 : 1;
    }

    private static int bitTreeDecode(int base, int numBits) {
        // Reads bits most significant first; symbol carries a leading 1 that selects each node's
        // probability, so for 3 bits it ends in 8..15 and subtracting 8 gives 0..7.
        int symbol = 1;
        for (int bitsLeft = numBits; bitsLeft > 0; bitsLeft--) {
            symbol = symbol + symbol + decodeBit(base + symbol);
        }
        return symbol - (1 << numBits);
    }

    private static int reverseBitTreeDecode(int base, int numBits) {
        // Same tree walk, but the first decoded bit becomes bit 0 of the result.
        int symbol = 1;
        int result = 0;
        for (int bitIndex = 0; bitIndex < numBits; bitIndex++) {
            int bit = decodeBit(base + symbol);
            symbol = symbol + symbol + bit;
            result |= bit << bitIndex;
        }
        return result;
    }

    private static int decodeLength(int base, int posState) {
        // Two choice bits pick one of three ranges: 0-7 and 8-15 from 3-bit trees chosen by
        // posState, or 16-271 from a shared 8-bit tree; the caller adds 2, giving copy lengths 2
        // to 273.
        return decodeBit(base) == 0 ? bitTreeDecode(base + 2 + (posState << 3), 3)
                : decodeBit(base + 1) == 0 ? 8 + bitTreeDecode(base + 130 + (posState << 3), 3)
                : 16 + bitTreeDecode(base + 258, 8);
    }

    // Header: properties byte, 4 bytes dictionary size, 8 bytes output size (low 4 bytes used)
    private static byte[] decompress(byte[] data) {
        inBuf = data;

        int outSize = 0;
        for (int j = 0; j < 4; j++) {
            // Little-endian read of bytes 5-8; bytes 00 10 00 00 give 4096.
            outSize += (inBuf[j + 5] & 0xFF) << (j << 3);
        }

        int properties = inBuf[0] & 0xFF;
        int posBits = 0;

        // The properties byte packs posBits*45 + literalPosBits*9 + literalContextBits; 93 gives
        // posBits 2, literalPosBits 0, literalContextBits 3.
        while (properties >= 45) {
            posBits++;
            properties -= 45;
        }
        int literalPosBits = 0;
        while (properties >= 9) {
            literalPosBits++;
            properties -= 9;
        }
        int literalContextBits = properties;

        if (probs == null) {
            probs = new short[16384];
        }
        byte[] out = new byte[outSize];

        // Entries below 1846 hold the match, length and distance models; each literal context adds
        // a 768-entry block after them.
        int probCount = 1846 + (768 << (literalContextBits + literalPosBits));
        int state = 0;
        int prevMatch = 0;
        byte b = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;

        int posStateMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;

        // Each used probability starts at 1024, an even chance of 0 or 1.
        for (int k = 0; k < probCount; k++) {
            probs[k] = 1024;
        }

        // Coded data follows the 13-byte header; five bytes fill code before the first bit is
        // decoded.
        inPos = 13;
        code = 0L;
        range = 4294967295L;
        for (int k = 0; k < 5; k++) {
            code = (code << 8) | (inBuf[inPos++] & 0xFF);
        }

        while (outPos < outSize) {
            int posState = outPos & posStateMask;
            if (decodeBit((state << 4) + posState) == 0) {
                // The block index combines the low literalPosBits of the position with the top
                // literalContextBits of the previous byte; with lc 3, lp 0 and previous byte 0xE5
                // the index is 7.
                int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((b & 255) >> (8 - literalContextBits)));
                // After a literal, states below 4 go to 0, 4-9 drop by 3, and 10-11 drop by 6, so
                // 11 becomes 5.
                state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;

                // Right after a match, the byte at distance rep0 predicts the literal: each of its
                // bits selects the 0x100 or 0x200 sub-table until a decoded bit differs, and the
                // rest decodes as a plain literal.
                if (prevMatch != 0) {
                    int symbol = 1;
                    int matchByte = out[outPos - rep0] & 0xFF;
                    do {
                        int matchBit = matchByte >> 7 & 1;
                        matchByte <<= 1;
                        int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                        symbol = (symbol << 1) | bit;
                        if (matchBit != bit) {
                            while (symbol < 256) {
                                symbol = symbol + symbol | decodeBit(literalBase + symbol);
                            }
                            break;
                        }
                    } while (symbol < 256);
                    b = (byte) symbol;
                    prevMatch = 0;
                } else {
                    int symbol = 1;
                    while (symbol < 256) {
                        symbol = symbol + symbol | decodeBit(literalBase + symbol);
                    }
                    b = (byte) symbol;
                }
                out[outPos++] = b;
                continue;
            }

            prevMatch = 1;

            int len;
            // The bit at 192 separates a new match from one reusing a stored distance; 204 then
            // chooses rep0 or one of rep1-rep3.
            if (decodeBit(state + 192) == 1) {
                if (decodeBit(state + 204) == 0) {
                    // A 0 here copies a single byte from rep0, with no length coded.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        b = out[outPos - rep0];
                        out[outPos++] = b;
                        continue;
                    }
                } else {
                    int distance;
                    // The chosen distance moves to rep0 and the ones ahead of it shift back,
                    // keeping the list most recent first.
                    if (decodeBit(state + 216) == 0) {
                        distance = rep1;
                    } else {
                        if (decodeBit(state + 228) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                // A new match pushes the stored distances back, and the old rep3 is dropped.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;

                len = decodeLength(818, posState);

                // Lengths above 3 share the last slot table, so coded lengths 0-3 each get their
                // own distance model.
                int posSlot = bitTreeDecode(432 + (((len < 4 ? len : 3) << 6)), 6);

                if (posSlot >= 4) {
                    // The slot gives the top bits and the extra-bit count; slot 9 means 3 extra
                    // bits on base 24, covering 24-31.
                    int numDirectBits = (posSlot >> 1) - 1;
                    int distBase = (2 | (posSlot & 1)) << numDirectBits;
                    if (posSlot < 14) {
                        rep0 = distBase + reverseBitTreeDecode(distBase + 688 - posSlot - 1, numDirectBits);
                    } else {
                        // Large distances take their middle bits straight from the range coder at
                        // even odds, then their lowest 4 bits from the reverse tree at 802.
                        long base = distBase;
                        long directBits = 0L;
                        for (int bitsLeft = numDirectBits - 4; bitsLeft > 0; bitsLeft--) {
                            range >>= 1;
                            directBits <<= 1;
                            if (code >= range) {
                                code -= range;
                                directBits |= 1L;
                            }
                            if (range < 16777216L) {
                                range <<= 8;
                                code = (code << 8) | (inBuf[inPos++] & 0xFF);
                            }
                        }
                        rep0 = (int) (base + (directBits << 4)) + reverseBitTreeDecode(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }
                // Stored distances are one more than the coded value.
                rep0++;
            }

            // A distance of zero marks the end of the stream
            if (rep0 == 0) break;

            // Coded lengths are two less than the number of bytes to copy.
            len += 2;
            // Copies byte by byte so a match shorter than its length repeats recent output;
            // copying also stops at outSize.
            do {
                b = out[outPos - rep0];
                out[outPos++] = b;
            } while (--len > 0 && outPos < outSize);
        }

        // With probs released, the next call allocates a fresh table.
        probs = null;
        inBuf = null;
        System.gc();
        return out;
    }

    public static DataInputStream openResource(String name) {
        try {
            byte[] data;
            DataInputStream ds;
            // The resource named "/o" is read as stored, with available() as its size.
            if (name == "/o") {
                data = new byte[(ds = new DataInputStream(name.getClass().getResourceAsStream(name))).available()];
                ds.readFully(data);
                ds.close();
            } else {
                byte[] packed;
                // Other resources start with a four-byte length, followed by that many compressed
                // bytes.
                packed = new byte[(ds = new DataInputStream(name.getClass().getResourceAsStream(name))).readInt()];
                ds.readFully(packed);
                ds.close();
                data = decompress(packed);
            }
            // On success a fresh stream over the bytes is returned; any exception ends in a null
            // return.
            ds = new DataInputStream(new ByteArrayInputStream(data));
            System.gc();
            return ds;
        } catch (Exception ex) {
        }
        return null;
    }
}
