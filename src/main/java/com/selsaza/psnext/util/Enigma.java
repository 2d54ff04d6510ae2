package com.selsaza.psnext.util;

/**
 * The Enigma class provides low-level stateful encryption and decryption
 * of sequences of integers, within a configurable range.  The choices are
 * 256, 95, 189, and 10 integers, respectively representing the full byte
 * range, ASCII 32-126, the ranges 33-126 and 160-254, and ASCII 48-57.
 *
 * See further usage description below.
 *
 * NB: This class is not suitable for any secure application.  It should
 * not be trusted for any secrets.
 */
public class Enigma
{

    // high-level interface to Enigma.

    /** encrypt a string into cipher text */
    public static String encryptString(String nonSecretName) {
        if (nonSecretName == null)
            return null;

        String encrypted = null;

        int[] symbols = stringToSymbols(nonSecretName);
        // The symbols array from stringToSymbols has two spare slots past its terminator, so the
        // checksum and a new -1 terminator can be written at len and len+1.
        int len = countUntilTerminator(symbols);
        int checksum = 0;
        int i;
        for (i = 0; i < len; ++i)
            checksum = (checksum + symbols[i]) & 0xff;
        symbols[len] = checksum;
        symbols[len+1] = -1;
        len = countUntilTerminator(symbols);

        { // encrypt twice,
            Enigma enigma1 = new Enigma(7309,0);
            Enigma enigma2 = new Enigma(12973,0);
            // Each stage may add at most one noise symbol per input symbol at noise level 0.05, so
            // output can be up to twice the input length; the +1 leaves room for the terminator.
            int compBufLen = len * 2;
            int[] compBuf = new int[compBufLen+1];
            // Decryption must use exactly these seeds, keys and noise levels in reverse order, or
            // the noise positions and rotor steps will not match.
            enigma1.setNoiseLevel(0.05);
            enigma1.setKey(3014953);
            enigma1.setPermutationKey(14621);
            enigma1.setSubstitutionKey(30539);
            boolean ok = enigma1.encryptBlock(symbols,compBuf,compBufLen);
            Verify.check(ok);
            if (ok) {
                int encBufLen = compBufLen * 2;
                int[] encBuf = new int[encBufLen+1];
                enigma2.setNoiseLevel(0.05);
                enigma2.setKey(2524759);
                enigma2.setPermutationKey(8831);
                enigma2.setSubstitutionKey(29789);
                ok = enigma2.encryptBlock(compBuf,encBuf,encBufLen);
                Verify.check(ok);
                if (ok) {
                    encrypted = encodeBase32(encBuf);
                }
            }
        }

        return encrypted;
    }

    /** decrypt cipher text back into a string.  this performs
        the inverse of encryptString.  if the incoming string
        doesn't appear valid, return null instead. */
    public static String decryptString(String encryptedName) {
        if (encryptedName == null)
            return null;

        String nonSecretName = null;

        int[] encBuf = decodeBase32(encryptedName);
        if (encBuf != null) {
            int len;

            Enigma enigma1 = new Enigma(7309,0);
            Enigma enigma2 = new Enigma(12973,0);
            len = countUntilTerminator(encBuf);
            // The output can never be longer than the input, because decryption only removes
            // noise, so len+1 slots are enough.
            int[] compBuf = new int[len+1];
            // The outer stage (enigma2) is undone first, mirroring the order used in
            // encryptString.
            enigma2.setNoiseLevel(0.05);
            enigma2.setKey(2524759);
            enigma2.setPermutationKey(8831);
            enigma2.setSubstitutionKey(29789);
            if (enigma2.decryptBlock(encBuf,compBuf,len)) {
                int[] symbols = new int[len+1];
                enigma1.setNoiseLevel(0.05);
                enigma1.setKey(3014953);
                enigma1.setPermutationKey(14621);
                enigma1.setSubstitutionKey(30539);
                if (enigma1.decryptBlock(compBuf,symbols,len)) {
                    len = countUntilTerminator(symbols);
                    int checksum = 0;
                    int i;
                    // The last symbol is the checksum, so only the symbols before it are summed.
                    // For example, symbols 3, 200, 100 give (3+200+100)&0xff = 47.
                    for (i = 0; i < len-1; ++i)
                        checksum = (checksum + symbols[i]) & 0xff;
                    if (len > 0 && checksum == symbols[len-1]) {
                        // Overwriting the checksum with -1 cuts the stream before it is
                        // decompressed.
                        symbols[len-1] = -1;
                        nonSecretName = symbolsToString(symbols);
                    }
                }
            }
        }

        return nonSecretName;
    }

    /**
     * Layout is all high bytes, then all low bytes. For "AB" that is 0,0,65,66. For mostly-ASCII
     * text this puts a run of zeros at the front, which compressRuns shortens. The result has two
     * free slots after its terminator for encryptString.
     */
    private static int[] stringToSymbols(String str) {
        // first, get a list of symbol integers which represents the data from
        // the string: the high bytes of all characters, followed by the low
        // bytes of all characters
        int len = str.length();
        int[] symbols = new int[len*2+1];
        int j1 = 0, j2 = len;
        int i;
        for (i  = 0; i < len; ++i) {
            char c = str.charAt(i);
            symbols[j1++] = (c >> 8) & 0xff; // high byte
            symbols[j2++] = c & 0xff; // low byte
        }
        symbols[len*2] = -1;

        // compress the characters down
        int outLen = compressRuns(symbols, null);
        int[] compSymbols = new int[outLen+2];
        compressRuns(symbols, compSymbols);

        return compSymbols;
    }

    private static String symbolsToString(int[] compSymbols) {
        // ungroup the compressed run-length data into a list of symbols
        String str = null;

        int decompLen = decompressRuns(compSymbols, null);
        if (decompLen >= 0) {
            int[] symbols = new int[decompLen+1];
            decompressRuns(compSymbols, symbols);
            int len = countUntilTerminator(symbols);
            // An odd length cannot be split into high and low halves, so it is rejected and null
            // is returned.
            if (len % 2 == 0) {
                // convert our symbols back to a string
                StringBuffer b = new StringBuffer();
                int j1 = 0, j2 = len/2;
                for (int i = 0; i < len/2; i++) {
                    b.append((char) (((symbols[j1++]&0xff) << 8)|(symbols[j2++]&0xff)));
                }
                str = b.toString();
            }
        }

        return str;
    }

    /**
     * Packs each group of 5 bytes (40 bits) into 8 characters, most significant bit first. A
     * trailing partial group writes its leftover bits as one more character. Only the low 8 bits
     * of each symbol are used.
     */
    private static String encodeBase32(int[] symbolsIn) {
        StringBuffer outStr = new StringBuffer();
        int len = countUntilTerminator(symbolsIn);
        int bits = 0;
        for (int i = 0; i < len; ++i) {
            int b = symbolsIn[i];
            if (i%5 == 0) {
                outStr.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt((b>>3)&31));
                bits = (b&7)<<2;
            }
            else if (i%5 == 1) {
                outStr.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(bits|((b>>6)&3)));
                outStr.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt((b>>1)&31));
                bits = (b&1)<<4;
            }
            else if (i%5 == 2) {
                outStr.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(bits|((b>>4)&15)));
                bits = (b&15)<<1;
            }
            else if (i%5 == 3) {
                outStr.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(bits|((b>>7)&1)));
                outStr.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt((b>>2)&31));
                bits = (b&3)<<3;
            }
            else if (i%5 == 4) {
                outStr.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(bits|((b>>5)&7)));
                outStr.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(b&31));
                bits = 0;
            }
            else
                Verify.check(false);
        }
        if (len%5 != 0)
            outStr.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(bits));
        return outStr.toString();
    }

    private static int[] decodeBase32(String base32String) {
        // Each 8 characters yield 5 bytes. The +2 leaves room for a partial group and the -1
        // terminator.
        int[] symbolsOut = new int[base32String.length() * 5 / 8 + 2];
        int out = 0;
        int bits = 0;
        for (int i = 0; i < base32String.length(); i++) {
            int c = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".indexOf(base32String.charAt(i));
            if (c < 0)
                return null;
            else if (i%8 == 0) {
                // Character positions 0, 2 and 5 within each group of 8 only fill bits; 1, 3, 4, 6
                // and 7 complete a byte. Bits left over from a trailing partial group are dropped.
                bits = c << 3;
            }
            else if (i%8 == 1) {
                symbolsOut[out++] = bits | ((c>>2)&7);
                bits = (c&3) << 6;
            }
            else if (i%8 == 2) {
                bits |= c<<1;
            }
            else if (i%8 == 3) {
                symbolsOut[out++] = bits | ((c>>4)&1);
                bits = (c&15) << 4;
            }
            else if (i%8 == 4) {
                symbolsOut[out++] = bits | ((c>>1)&15);
                bits = (c&1) << 7;
            }
            else if (i%8 == 5) {
                bits |= c<<2;
            }
            else if (i%8 == 6) {
                symbolsOut[out++] = bits | ((c>>3)&3);
                bits = (c&7) << 5;
            }
            else if (i%8 == 7) {
                symbolsOut[out++] = bits | c;
                bits = 0;
            }
            else {
                Verify.check(false);
            }
        }
        Verify.check(out < symbolsOut.length);
        symbolsOut[out++] = -1;
        return symbolsOut;
    }

    // low-level interface to the Enigma class.
    //
    // CAUTION: this class is not thread safe.
    //
    // usage
    // -----
    // create a new Enigma object specifying a "seed" for the random
    // number generator and an alphabet code.  both parameters will
    // affect the result of encryptBlock().
    //
    // if you wish, specify a numeric key for the positions of
    // the four rotors using setKey().
    //
    // an optional "noise level" causes garbage data to be injected
    // randomly into the output stream.  the decryptBlock() function
    // needs to know the noise level to strip the garbage out.
    //
    // in a similar vein, you can provide "permutation keys" and
    // "substitution keys".  this will cause encryptBlock to permute
    // and then substitute the encrypted data.  decryptBlock needs
    // to know these keys.
    //
    // call encryptBlock() to encrypt a buffer terminated with -1.
    // the output buffer will be terminated with -1 as well.
    //
    // the same plaintext encrypted by Enigma objects in the same
    // state gives the same encryption.

    private static int countUntilTerminator(int[] a) {
        int i = 0;
        while (a[i] >= 0)
            i++;
        return i;
    }

    private Enigma(int seedCore,int alphabetCode) {
        setSeed(seedCore);
        // Positions start at 1, because rotorForward and rotorBackward subtract 1 to get the
        // offset.
        for (int i = 0; i < rotorCount; i++) rotorPositions[i]=1;
        initAlphabet(alphabetCode);
        // Rotor contents come from the LCG seeded above, so equal seeds always build equal rotors.
        initRotors();
        noiseLevel = 0.0;
        permutationKey = 0;
        substitutionKey = 0;
    }

    private void setSeed(int core) {
        seed = core;
    }

    private int nextRandom() {
        // linear congruential generator, reproducible for a given seed
        seed = (seed*1103515245L+12345) & 0xffffffffL;
        return ((int) (seed >> 16) & 0x7fff); // return 16-30 bits
    }

    /**
     * Reseeding from the symbol makes the noise decision depend only on that symbol, so decryption
     * can repeat it from the same cipher symbol.
     */
    private int nextRandomWithSeed(int core) {
        setSeed(core);
        return nextRandom();
    }

    private void initAlphabet(int alphabetCode) {
        switch (alphabetCode) {
            case 0: { // full range
                alphabetSize = 256;
                alphabet = new short[alphabetSize];
                for (int i = 0; i < alphabetSize; ++i)
                    alphabet[i] = (short) i;
                break;
            }
            case 1: { // digits
                alphabetSize = 10;
                alphabet = new short[alphabetSize];
                for (int i = 0; i < alphabetSize; ++i)
                    alphabet[i] = (short) (i + 48);
                break;
            }
            case 2: { // ascii 32-126
                alphabetSize = 95;
                alphabet = new short[alphabetSize];
                for (int i = 0; i < alphabetSize; ++i)
                    alphabet[i] = (short) (i + 32);
                break;
            }
            case 3: { // windows char set
                int i;
                alphabetSize = 189;
                alphabet = new short[alphabetSize];
                // Indices 0-93 map to 33-126 and 94-188 map to 160-254; 66+94 = 160.
                for (i = 0; i <= 93; ++i)
                    alphabet[i] = (short) (33+i);
                for (i = 94; i <= 188; ++i)
                    alphabet[i] = (short) (66+i);
                break;
            }
            default: {
                alphabetSize = 0; // ensure that we get an error here
                Verify.check(false);
                break;
            }
        }

        // Symbols outside the alphabet keep index -1, which encryptBlock and decryptBlock reject.
        for (int i = 0; i < 256; ++i) // an "invalid" entry
            alphabetIndex[i] = -1;
        for (int i = 0; i < alphabetSize; ++i)
            alphabetIndex[alphabet[i]] = i;
    }

    /**
     * Builds a random permutation of the alphabet in rotor. With derangement set, no symbol is
     * placed at its own index. Empty slots are marked 0, which relies on alphabet symbol 0 being
     * placed at some point; linear probing then finds the next free slot.
     */
    private void buildRotor(short[] rotor,boolean derangement) {
        int i;
        // clear rotor
        for (i = 0; i < alphabetSize; ++i)
            rotor[i] = 0;
        // permute alphabet
        if (alphabetSize == 255) {
            derangement = false;
        }
        i = 0;
        while (i < alphabetSize) {
            int pos = nextRandom() % alphabetSize;
            int tries = 1;
            while ((rotor[pos] != 0) ||
                   ((derangement) && (i < alphabetSize-1) && (i == pos))) {
                ++pos;
                if (pos >= alphabetSize)
                    pos = 0;
                ++tries;
                Verify.check(tries < 300);
            }
            // When only the diagonal slot is left for the last symbol, this swaps it with an
            // earlier entry so the derangement still holds.
            if ((derangement) && (i == alphabetSize-1) && (i == pos)) {
                for (int j = 0; j < alphabetSize; ++j) {
                    if ((j == i) || (alphabetIndex[rotor[j]] == i))
                        continue;
                    Verify.check((alphabetIndex[rotor[j]] >= 0) && (rotor[j] != 0));
                    rotor[i] = rotor[j];
                    pos = j;
                }
            }
            rotor[pos] = alphabet[i];
            ++i;
        }
    }

    private void initRotors() {
        // init a rotor for the entryway
        int rotorBytes = alphabetSize;
        entryRotor = new short[rotorBytes];
        buildRotor(entryRotor,true);
        // init a rotor for the exitway
        exitRotor = new short[rotorBytes];
        buildRotor(exitRotor,true);
        // init the rotors
        for (int i = 0; i < rotorCount; ++i) {
            middleRotors[i] = new short[rotorBytes];
            buildRotor(middleRotors[i],false);
        }
    }

    private void initPositions(short[] keyShorts) {
        // initialize offsets
        for (int i = 0; i < rotorCount; ++i) {
            // An offset ranges from 1 to alphabetSize; 0 maps to 1.
            short off = (short) (keyShorts[i] % (alphabetSize+1));
            if (off == 0)
                off = 1; // offsets start at 1!
            Verify.check((off >= 0) && (off <= alphabetSize));
            rotorPositions[i] = off;
        }
    }

    /**
     * Steps like an odometer: rotor 0 always moves, and a rotor carries into the next only when it
     * wraps past alphabetSize back to 1.
     */
    private void advancePositions(short c) {
        // step forward 1 to 13 positions,
        // depending on input symbol
        int advance = (c%13) + 1;
        for (int i = 0; i < advance; ++i) {
            for (int j = 0; j < rotorCount; ++j) {
                ++rotorPositions[j];
                if (rotorPositions[j] > (int) (alphabetSize))
                    rotorPositions[j] = 1;
                else
                    break;
            }
        }
    }

    private short rotorForward(short c,short[] rotor,int position) {
        int idx = alphabetIndex[c];
        Verify.check((idx >= 0) && (idx < alphabetSize));
        idx += position-1;
        if (idx >= alphabetSize)
            idx -= alphabetSize;
        return rotor[idx];
    }

    /**
     * Linear search for the inverse of rotorForward, costing O(alphabetSize) per call.
     */
    private short rotorBackward(short c,short[] rotor,int position) {
        int idx = 0;
        while ((idx < alphabetSize) && (rotor[idx] != c))
            ++idx;
        Verify.check(idx < alphabetSize);
        idx -= (position-1);
        if (idx < 0)
            idx += alphabetSize;
        Verify.check((idx >= 0) && (idx < alphabetSize));
        return alphabet[idx];
    }

    /**
     * Both this and decipherSymbol must advance the rotors by the plaintext symbol, so the rotor
     * states stay in step.
     */
    private short encipherSymbol(short in) {
        // run the symbol through all rotors
        short out = in;
        out = rotorBackward(out,entryRotor,1);
        for (int i = 0; i < rotorCount; ++i)
            out = rotorBackward(out,middleRotors[i],rotorPositions[i]);
        out = rotorBackward(out,exitRotor,1);
        for (int i = rotorCount-1; i >= 0; --i)
            out = rotorForward(out,middleRotors[i],rotorPositions[i]);
        out = rotorForward(out,entryRotor,1);
        // advance the rotors by the plain symbol
        advancePositions(in);
        return out;
    }

    private short decipherSymbol(short in) {
        // run the symbol back through all rotors
        short out = in;
        out = rotorBackward(out,entryRotor,1);
        for (int i = 0; i < rotorCount; ++i)
            out = rotorBackward(out,middleRotors[i],rotorPositions[i]);
        // Going forward through the exit rotor undoes the backward step in encipherSymbol. Because
        // all other stages match, this inverts the whole path.
        out = rotorForward(out,exitRotor,1);
        for (int i = rotorCount-1; i >= 0; --i)
            out = rotorForward(out,middleRotors[i],rotorPositions[i]);
        out = rotorForward(out,entryRotor,1);
        // advance the rotors by the plain symbol
        advancePositions(out);
        return out;
    }

    /**
     * Blocks are capped at 256 symbols to fit the fixed 256-slot table. The permutation draws from
     * the shared seed, so the order of calls must match between permuting and unpermuting.
     */
    private void buildPermutation(int bufferLen) {
        // lines up a list that tells which index to place each symbol
        if (bufferLen > 256)
            bufferLen = 256;
        for (int i = 0; i < 256; ++i)
            permutation[i] = -1;
        if ((permutationKey != 0) && (bufferLen > 0)) {
            for (int i = 0; i < bufferLen; ++i) {
                // find an unclaimed random slot
                int pos = nextRandom() % bufferLen;
                int tries = 1;
                while (permutation[pos] >= 0) {
                    ++pos;
                    if (pos >= bufferLen)
                        pos = 0;
                    ++tries;
                    Verify.check(tries < 300);
                }
                permutation[pos] = i;
            }
        }
    }

    private void applyPermutation(int[] buffer,int i0,int bufferLen,int[] permutation) {
        int[] temp = new int[256];
        for (int i = 0; i < bufferLen; ++i)
            temp[permutation[i]] = buffer[i0+i];
        for (int i = 0; i < bufferLen; ++i)
            buffer[i0+i] = temp[i];
    }

    /**
     * Each block of up to 256 symbols gets its own permutation from one continuing random
     * sequence. For example, 300 symbols are split into blocks of 256 and 44.
     */
    private void permuteBlock(int[] buf1,int buf1Len) {
        if (permutationKey != 0) {
            // permute these symbols every 256 characters
            setSeed(permutationKey);
            for (int i0 = 0; i0 < buf1Len; i0 += 256) {
                int i1 = (i0+255);
                if (i1 > buf1Len-1)
                    i1 = buf1Len-1;
                int bufferLen = (i1-i0)+1;
                buildPermutation(bufferLen);
                applyPermutation(buf1,i0,bufferLen,permutation);
            }
        }
    }

    private void unpermuteBlock(int[] buf1,int buf1Len) {
        int[] invPermutation = new int[256];
        if (permutationKey != 0) {
            // permute these symbols every 256 characters
            setSeed(permutationKey);
            for (int i0 = 0; i0 < buf1Len; i0 += 256) {
                int i1 = (i0+255);
                if (i1 > buf1Len-1)
                    i1 = buf1Len-1;
                int bufferLen = (i1-i0)+1;
                buildPermutation(bufferLen);
                for (int i = 0; i < bufferLen; ++i)
                    invPermutation[permutation[i]] = i;
                applyPermutation(buf1,i0,bufferLen,invPermutation);
            }
        }
    }

    private void substituteBlock(int[] buffer,int bufferLen) {
        if (substitutionKey != 0) {
            setSeed(substitutionKey);
            for (int i = 0; i < bufferLen; ++i) {
                short c = (short) (buffer[i] & 255);
                // Adds a pseudo-random shift of 0 to 255 to each symbol's alphabet index, modulo
                // alphabetSize. The same seed sequence lets unsubstituteBlock subtract the same
                // shifts.
                short idx = (short) (alphabetIndex[c] & 255);
                idx += (nextRandom() & 255);
                idx %= alphabetSize;
                c = alphabet[idx];
                buffer[i] = c;
            }
        }
    }

    private void unsubstituteBlock(int[] buffer,int bufferLen) {
        if (substitutionKey != 0) {
            setSeed(substitutionKey);
            for (int i = 0; i < bufferLen; ++i) {
                short c = (short) (buffer[i] & 255);
                short idx = (short) (alphabetIndex[c] & 255);
                idx -= (nextRandom() & 255);
                // The loop runs while idx <= 0, so 0 becomes alphabetSize; the modulo afterwards
                // brings it back to 0.
                while (idx <= 0)
                    idx += alphabetSize;
                idx %= alphabetSize;
                c = alphabet[idx];
                buffer[i] = c;
            }
        }
    }

    private final int rotorCount = 4;
    private short[] alphabet;
    private int alphabetSize;
    private int[] alphabetIndex = new int[256];
    private short[] entryRotor;
    private short[] exitRotor;
    private short[][] middleRotors = new short[rotorCount][];
    private int[] rotorPositions = new int[rotorCount];
    private double noiseLevel;
    private int[] permutation = new int[256];
    private int permutationKey;
    private int substitutionKey;
    private long seed;

    private void setKey(int key) {
        // inject a key into the rotor positions
        short[] keyShorts = new short[rotorCount];
        for (int i = 0; i < rotorCount; ++i) {
            keyShorts[i] = (short) (key&255);
            if (keyShorts[i] <= 0)
                keyShorts[i] = 1;
            key >>= 8;
        }
        initPositions(keyShorts);
    }

    private void setNoiseLevel(double level) {
        // noiseLevel:
        //   0    no noise
        //  <1    chance of one noise symbol per symbol
        // 10.0   add 0-10 noise symbols per symbol
        // levels above 1 are rounded to a whole number
        if (level < 0.0)
            level = 0.0;
        if (level > 1.0)
            level = (int) (level+0.5);
        noiseLevel = level;
    }

    private void setPermutationKey(int key) {
        permutationKey = key;
    }

    private void setSubstitutionKey(int key) {
        substitutionKey = key;
    }

    /**
     * Returns false on a negative length, a symbol outside the alphabet, or when output would
     * exceed buf2Len. On failure the output may be partly filled and not terminated.
     */
    private boolean encryptBlock(int[] buffer,int[] terminatedBuf2,int buf2Len) {
        // encrypt a buffer of up to bufferLen-1 symbols from buffer to buf2.
        // process stops at the first -1, which is included in the output.
        if (buf2Len < 0)
            return false;
        terminatedBuf2[0] = -1; // default to empty
        // encrypt all symbols from 0 to (-1)
        int len = countUntilTerminator(buffer);
        int j = 0; // output symbol index
        for (int i = 0; i < len; ++i) {
            short c1 = (short) buffer[i];
            short c2;
            if (alphabetIndex[c1] < 0)
                return false; // invalid alphabet char
            c2 = encipherSymbol(c1);
            // write the enciphered symbol
            if (j >= buf2Len)
                return false;
            terminatedBuf2[j++] = c2;
            // write some available noise into the sequence
            int noiseSize;
            if (noiseLevel < 1.0)
                noiseSize = ((nextRandomWithSeed((int)c2)/32768.0) < noiseLevel ? 1 : 0);
            else
                noiseSize = nextRandomWithSeed((int)c2) % ((int)(noiseLevel)+1);
            for (int k = 0; k < noiseSize; ++k) {
                // generate random noise
                int c;
                do {
                    // Noise uses the seed left over from the noise decision, so it depends only on
                    // the cipher symbol.
                    c = (short) (nextRandom() & 255);
                } while (alphabetIndex[c] < 0);
                if (j >= buf2Len)
                    return false;
                terminatedBuf2[j++] = c;
            }
        }
        terminatedBuf2[j] = -1; // terminate the string
        len = countUntilTerminator(terminatedBuf2);
        // obfuscate further, with position-based permutation and substitution
        permuteBlock(terminatedBuf2,len);
        substituteBlock(terminatedBuf2,len);
        return true; // a ok
    }

    /**
     * Changes the input buffer in place, undoing substitution and permutation.
     */
    private boolean decryptBlock(int[] buffer,int[] buf2,int buf2Len) {
        // decrypt until (-1) or buf2Len symbols are stored
        if (buf2Len < 0)
            return false;
        buf2[0] = -1; // default to empty
        // check valid alphabet
        int len = countUntilTerminator(buffer);
        for (int i = 0; i < len; ++i) {
            short c = (short) buffer[i];
            if (alphabetIndex[c] < 0)
                return false; // invalid alphabet char
        }
        // de-obfuscate with position-based permutation and substitution
        unsubstituteBlock(buffer,countUntilTerminator(buffer));
        unpermuteBlock(buffer,countUntilTerminator(buffer));
        // decrypt all symbols from 0 to (-1)
        int j = 0; // output symbol index
        len = countUntilTerminator(buffer);
        for (int i = 0; i < len; ++i) {
            short c1 = (short) buffer[i];
            short c2;
            if (alphabetIndex[c1] < 0)
                return false; // invalid alphabet char
            c2 = decipherSymbol(c1);
            if (j >= buf2Len)
                return false;
            buf2[j++] = c2;
            // skip past noise in the sequence
            int noiseSize;
            if (noiseLevel < 1.0)
                noiseSize = ((nextRandomWithSeed((int)c1)/32768.0) < noiseLevel ? 1 : 0);
            else
                noiseSize = nextRandomWithSeed((int)c1) % ((int)(noiseLevel)+1);
            // Skips the same number of noise symbols that encryptBlock inserted after this cipher
            // symbol.
            i += noiseSize;
            if (i > countUntilTerminator(buffer))
                return false;
        }
        buf2[j] = -1; // terminate the string
        return true; // ok
    }

    /**
     * A run needs 6 or more equal symbols; at most 255 symbols are written per record. The output
     * can be longer than the input, since each record adds 2 or 3 symbols.
     */
    private static int compressRuns(int[] inSymbols,int[] outSymbols) {
        // compress a series of symbols, with repeat information.
        // a run is written as 1, length, symbol; a literal stream
        // as 2, length, symbols.  outSymbols may be null to only
        // compute the output length.
        int state = 0;
        int startPos = -1, runLen = 0, runSym = -1;
        int i = 0;
        int endPos = countUntilTerminator(inSymbols);
        for (int pass = 0; pass <= endPos; ++pass) {
            if (state == 0) {
                // start an unknown stream
                if (startPos < 0) {
                    // first symbol of the stream
                    startPos = pass;
                    runLen = 1;
                    runSym = inSymbols[pass];
                }
                else if (inSymbols[pass] == runSym) {
                    ++runLen;
                    if (runLen >= 6)
                        state = 1; // at least 6 repeats means a run
                }
                else {
                    // reverting to raw symbols
                    state = 2;
                    // Rewinds to the start of the stream so its symbols are sent out as literals
                    // in state 2.
                    pass = startPos-1;
                    runLen = runSym = -1;
                }
            }
            else if (state == 1) {
                // add to an existing run
                if ((inSymbols[pass] >= 0) &&
                    (inSymbols[pass] == runSym) &&
                    (runLen < 255))
                    ++runLen;
                else {
                    // run ended, record run marker
                    if (outSymbols != null)
                        outSymbols[i] = 1;
                    ++i;
                    // record length
                    if (outSymbols != null)
                        outSymbols[i] = runLen;
                    ++i;
                    // record symbol
                    if (outSymbols != null)
                        outSymbols[i] = runSym;
                    ++i;
                    // back up to last symbol
                    --pass;
                    state = 0;
                    startPos = runLen = runSym = -1;
                }
            }
            else if (state == 2) {
                // literal stream of symbols
                runSym = -1; // reset run symbol
                runLen = 0;
                int flatLen = 0, flatStart = -1;
                int posAdv = pass;
                while ((inSymbols[posAdv] >= 0) && (runLen < 255)) {
                    if (runSym < 0) {
                        flatStart = posAdv;
                        runSym = inSymbols[flatStart];
                        flatLen = 1;
                    }
                    else if (inSymbols[posAdv] == runSym) {
                        ++flatLen;
                        if (flatLen >= 6) {
                            // enough repeat symbols to start a run
                            runLen -= flatLen;
                            runLen += 1;
                            break;
                        }
                    }
                    else {
                        // current symbol isn't repeating
                        flatStart = posAdv;
                        runSym = inSymbols[flatStart];
                        flatLen = 1;
                    }
                    ++runLen;
                    ++posAdv;
                }
                if (outSymbols != null)
                    outSymbols[i] = 2;
                ++i;
                if (outSymbols != null)
                    outSymbols[i] = runLen;
                ++i;
                // pass all symbols through
                while (runLen > 0) {
                    if (outSymbols != null)
                        outSymbols[i] = inSymbols[pass];
                    ++i;
                    ++pass;
                    --runLen;
                }
                // back up one symbol (for-pass will advance fwd one)
                --pass;
                state = 0;
                startPos = runLen = runSym = -1; // reset on the next symbol
            }
            else
                Verify.check(false);
        }
        if (outSymbols != null)
            outSymbols[i] = -1;
        return i;
    }

    /**
     * Returns -1 for an unknown marker or a record that runs past the terminator. A null output
     * only computes the length.
     */
    private static int decompressRuns(int[] inSymbols,int[] outSymbols) {
        int runSym = 0, runLen = 0;
        int i = 0, j = 0;
        int endPos = countUntilTerminator(inSymbols);
        while (inSymbols[i] >= 0) {
            if (inSymbols[i] == 1) {
                runLen = inSymbols[i+1];
                runSym = inSymbols[i+2];
                i += 3;
                if (i > endPos)
                    return -1;
                // write run symbols
                if (outSymbols != null) {
                    while (runLen > 0) {
                        outSymbols[j] = runSym;
                        ++j;
                        --runLen;
                    }
                }
                else
                    j += runLen;
            }
            else if (inSymbols[i] == 2) {
                runLen = inSymbols[i+1];
                int from = i+2;
                i += 2+runLen;
                if (i > endPos)
                    return -1;
                // pass symbols through untouched
                if (outSymbols != null) {
                    while (runLen > 0) {
                        outSymbols[j] = inSymbols[from];
                        ++j;
                        ++from;
                        --runLen;
                    }
                }
                else
                    j += runLen;
            }
            else {
                return -1;
            }
        }
        if (outSymbols != null)
            outSymbols[j] = -1;
        return j;
    }
}
