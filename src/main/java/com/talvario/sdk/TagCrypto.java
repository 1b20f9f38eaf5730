/*
 * Holds the AES session state for a tag link and uses it to encrypt outgoing characteristic
 * writes, to answer the tag's challenge with a CMAC, and to decrypt a 20-byte response block.
 * addSessionKey keeps the newest key as primary and the one before it as secondary.
 * selectSessionKey picks one of them by index and builds the key that aesEncrypt and aesDecrypt
 * use. setChallenge stores the challenge that the encrypting methods mix in, and restarts the two
 * write counters whenever the challenge changes. Without a selected key and a challenge,
 * encryptPayload returns null and buildChallengeResponse returns its input unchanged.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

import com.talvario.sdk.internal.types.TagSessionKey;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TagCrypto
{
    /**
     * Two write counters: index 0 serves the stream control characteristic and index 1 every other
     * encrypted characteristic. encryptPayload advances the chosen counter by 2 on each call.
     */
    public int[] counters;
    /**
     * Compared in selectSessionKey so that the SecretKeySpec is rebuilt only when the key bytes
     * change.
     */
    public byte[] sessionKeyBytes;
    /**
     * Null until selectSessionKey succeeds and again after clearSessionKey; while it is null,
     * computeCmac returns null and the payload methods skip encryption.
     */
    public Key sessionKey;
    public byte[] challenge;
    /**
     * Newest key accepted by addSessionKey, returned for session index 0; the secondary is the key
     * it displaced.
     */
    public TagSessionKey primarySessionKey;
    public TagSessionKey secondarySessionKey;
    /**
     * Null when the platform lacks AES/CBC/NoPadding, because the constructor catches that failure
     * and stores null.
     */
    public final Cipher cipher;
    /**
     * With CBC over one 16-byte block, a zero IV gives the same result as encrypting that block
     * alone, so every cipher call here acts on a single block.
     */
    public final IvParameterSpec zeroIv;
    public final UUID notifyUuid;
    public final UUID streamControlUuid;
    /**
     * Byte forms from uuidToBytes, compared against each characteristic's UUID in encryptPayload.
     */
    public final byte[] notifyUuidBytes;
    public final byte[] streamControlUuidBytes;

    public TagCrypto()
    {
        zeroIv = new IvParameterSpec(new byte[16]);
        notifyUuid = UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");
        // This is the same UUID that TagLogTransfer looks up as its stream control characteristic,
        // so writes to it use counter 0.
        streamControlUuid = UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");
        notifyUuidBytes = uuidToBytes(notifyUuid);
        streamControlUuidBytes = uuidToBytes(streamControlUuid);
        counters = new int[2];
        Cipher tmpCipher = null;
        try
        {
            tmpCipher = Cipher.getInstance("AES/CBC/NoPadding");
        }
        catch (NoSuchAlgorithmException e) {
            CLog.e("TagCrypto", "Cipher.getInstance error "+e.toString());
        }
        catch (NoSuchPaddingException e) {
            CLog.e("TagCrypto", "Cipher.getInstance error "+e.toString());
        }
        this.cipher = tmpCipher;
    }

    /**
     * Returns the byte as a value from 0 to 255; for example, byte -1 gives 255.
     */
    public static int unsignedByteAt(byte[] ba, int offset) {
        return ((int)ba[offset]) & 255;
    }

    public static void copyBytes(int len, byte[] dst, int dstOfs, byte[] src, int srcOfs) {
        for (int i = 0; i < len; i++) {
            dst[dstOfs + i] = src[srcOfs + i];
        }
    }

    public static void copyPrefix(int ofs, byte[] dst, byte[] src) {
        copyBytes(ofs, dst, 0, src, 0);
    }

    /**
     * Works over dst.length bytes, so both sources must be at least that long. dst may also be a
     * source, because each byte is read before it is written.
     */
    public static void xorInto(byte[] dst, byte[] src1, byte[] src2) {
        xorBytes(dst.length, dst, 0, src1, 0, src2, 0);
    }

    public static void xorBytes(int len, byte[] dst, int o1, byte[] s1, int o2, byte[] s2, int o3) {
        for (int i = 0; i < len; i++) {
            dst[o1 + i] = (byte) (s1[o2 + i] ^ s2[o3 + i]);
        }
    }

    public static void reverse(byte[] ba) 
    {
        for (int i = 0; i < ba.length / 2; i++) 
        {
            byte b = ba[i];
            ba[i] = ba[(ba.length - i) - 1];
            ba[(ba.length - i) - 1] = b;
        }
    }

    /**
     * Expects six colon-separated hex fields. Fewer fields throw ArrayIndexOutOfBoundsException,
     * non-hex text throws NumberFormatException, and extra fields are ignored. Field values above
     * 7f wrap to negative bytes.
     */
    public static byte[] macToBytes(String mac)
    {
        String[] els = mac.split(":");
        byte[] ret = new byte[6];

        for (int i = 0; i < 6; ++i) {
            ret[i] = (byte) Integer.parseInt(els[i], 16);
        }
        return ret;
    }

    /**
     * Shifts the whole block left by one bit as a big-endian number. If the first byte's top bit
     * was set before the shift, it XORs 135 into the last byte, as in CMAC subkey derivation.
     */
    public static void doubleBlock(byte[] ba) {
        boolean msb = (ba[0] & 128) != 0;
        for (int i = 0; i < ba.length - 1; i++) {
            ba[i] = (byte) (((ba[i] & 255) << 1) | ((ba[i + 1] & 255) >> 7));
        }
        byte[] bArr = ba;
        int i2 = bArr.length - 1;
        bArr[i2] = (byte) (bArr[i2] << 1);
        if (msb) {
            bArr = ba;
            i2 = bArr.length - 1;
            bArr[i2] = (byte) (bArr[i2] ^ 135);
        }
    }

    /**
     * Computes AES-CMAC over data with the selected key. Full blocks are XORed into the state with
     * an encryption between blocks. When data is a whole number of blocks, the last block is
     * finished with E(0) doubled once. Otherwise the state is encrypted, the tail and a 0x80
     * marker are XORed in, and E(0) is doubled twice. For 26 bytes: lastLen is 10 and lastStart is
     * 16; the loop runs once, then the state is encrypted, bytes 16 to 25 are XORed in, the marker
     * goes at index 10, and the key is doubled twice.
     */
    public byte[] computeCmac(byte[] data)
    {
        if (this.sessionKey == null) {
            CLog.e("TagCrypto", "computeAesCmac null session key");
            return null;
        }
        int len = data.length;
        int lastLen = len % 16;
        int lastStart = len - lastLen;
        byte[] cbc = new byte[16];
        int i = 0;
        while (i < lastStart) {
            if (i != 0) {
                cbc = aesEncrypt(cbc);
            }
            xorBytes(16, cbc, 0, cbc, 0, data, i);
            i += 16;
        }
        if (lastLen > 0 && len >= 16) {
            cbc = aesEncrypt(cbc);
        }
        byte[] step1 = aesEncrypt(new byte[16]);
        doubleBlock(step1);
        // Empty input is handled like a partial block, with the marker at index 0 of an all-zero
        // state.
        if (0 == len || lastLen > 0) {
            xorBytes(lastLen, cbc, 0, cbc, 0, data, lastStart);
            cbc[lastLen] = (byte) (((byte) 128) ^ cbc[lastLen]);
            doubleBlock(step1);
        }
        xorInto(step1, step1, cbc);
        return aesEncrypt(step1);
    }

    /**
     * The two 16-byte windows overlap. First, bytes 4 to 19 are decrypted, XORed with the
     * challenge and stored in ret[4..19]. Then data[0..3] joined with the new ret[4..15] is
     * decrypted, XORed with the challenge and written over ret[0..15], so ret[16..19] keep their
     * values from the first step. data must hold at least 20 bytes and the challenge at least 16.
     */
    public byte[] buildResponse(byte[] data) {
        byte[] ret = new byte[20];
        byte[] prnd = Arrays.copyOfRange(data, 4, 20);

        byte[] prndDecrypt = aesDecrypt(prnd);
        xorBytes(16, prndDecrypt, 0, prndDecrypt, 0, this.challenge, 0);
        copyBytes(16, ret, 4, prndDecrypt, 0);
        copyBytes(4, prnd, 0, data, 0);
        copyBytes(12, prnd, 4, ret, 4);
        byte[] prnd2 = aesDecrypt(prnd);
        xorInto(prnd2, prnd2, this.challenge);
        copyBytes(16, ret, 0, prnd2, 0);
        return ret;
    }

    /**
     * Storing an equal challenge again keeps the counters running. The array is stored as given,
     * not copied.
     */
    public void setChallenge(byte[] challenge) {
        CLog.v("TagCrypto", "setChallenge " + Arrays.toString(challenge));
        if (this.challenge == null || !Arrays.equals(this.challenge, challenge)) {
            this.challenge = challenge;
            this.counters = new int[2];
        }
    }

    /**
     * When the key differs from the primary's, the old primary becomes secondary and the call
     * returns true. An equal key returns false and changes nothing, so adding the same key twice
     * does not push out the secondary.
     */
    public boolean addSessionKey(TagSessionKey k) {
        CLog.i("TagCrypto", null, "addSessionKey " + k, null);
        if (this.primarySessionKey == null || !Arrays.equals(this.primarySessionKey.key, k.key)) {
            this.secondarySessionKey = this.primarySessionKey;
            this.primarySessionKey = k;
            CLog.i("TagCrypto", null, "  primary " + this.primarySessionKey + " secondary " + this.secondarySessionKey, null);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns false and clears the selection when the chosen slot or its key bytes are null.
     */
    public boolean selectSessionKey(int sessionIndex) {
        
        TagSessionKey tagSessionKey = getSessionKey(sessionIndex);
        if (tagSessionKey == null || tagSessionKey.key == null) {
            clearSessionKey();
            return false;
        } 
        else
        {
            if (!Arrays.equals(this.sessionKeyBytes, tagSessionKey.key)) 
            {
                CLog.i("TagCrypto", null, "Selected session key " + sessionIndex + ", hash=" + tagSessionKey.hash_b64, null);
                this.sessionKeyBytes = tagSessionKey.key;
                this.sessionKey = new SecretKeySpec(this.sessionKeyBytes, "AES");
            }
                   
            return true;
        }
    }

    public void clearSessionKey() {
        CLog.i("TagCrypto", null, "Clear session key ", null);
        this.sessionKeyBytes = null;
        this.sessionKey = null;
    }

    /**
     * Every index other than 0, including negative ones, maps to the secondary key.
     */
    public TagSessionKey getSessionKey(int sessionIndex) {
        
        if (sessionIndex == 0) {
            return this.primarySessionKey;
        }
        
        return this.secondarySessionKey;
    }

    /**
     * Leaves sessionKey and sessionKeyBytes in place; clearSessionKey removes those.
     */
    public void reset() {
        this.primarySessionKey = null;
        this.secondarySessionKey = null;
        this.challenge = null;
        this.counters = new int[2];
    }

    /**
     * Writes the UUID as 16 big-endian bytes and then reverses them, which gives the 128-bit value
     * in little-endian order.
     */
    public static byte[] uuidToBytes(UUID u) 
    {
        byte[] ba = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(ba);
        bb.putLong(u.getMostSignificantBits());
        bb.putLong(u.getLeastSignificantBits());
        reverse(ba);
        return ba;
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE. The cipher is re-initialised with the zero IV on every call,
     * so calls never chain. The method is synchronized because it shares one Cipher with
     * aesDecrypt. Failures are logged and give null.
     */
    public synchronized byte[] aesEncrypt(byte[] input) {
        try {
            this.cipher.init(1, this.sessionKey, this.zeroIv);
            return this.cipher.doFinal(input);
        } catch (BadPaddingException e) {
            
            CLog.e("TagCrypto", "aesEncrypt error " + e.toString());
        } catch (InvalidKeyException e2) {
            
            CLog.e("TagCrypto", "aseEncrypt error " + e2.toString());
        } catch (IllegalBlockSizeException e3) {
            
            CLog.e("TagCrypto", "aesEncrypt error " + e3.toString());
        } catch (InvalidAlgorithmParameterException e4) {
            
            CLog.e("TagCrypto", "aesEncrypt error " + e4.toString());
        }
        return null;
    }

    /**
     * Mode 2 is Cipher.DECRYPT_MODE, and this method has the same single-block and null-on-failure
     * behaviour as aesEncrypt.
     */
    public synchronized byte[] aesDecrypt(byte[] input) {
        try {
            this.cipher.init(2, this.sessionKey, this.zeroIv);
            return this.cipher.doFinal(input);
        } catch (BadPaddingException e) {
            
            CLog.e("TagCrypto", "aesDecrypt error " + e.toString());
        } catch (InvalidKeyException e2) {
            
            CLog.e("TagCrypto", "aesDecrypt error " + e2.toString());
        } catch (IllegalBlockSizeException e3) {
            
            CLog.e("TagCrypto", "aesDecrypt error " + e3.toString());
        } catch (InvalidAlgorithmParameterException e4) {
            
            CLog.e("TagCrypto", "aesDecrypt error " + e4.toString());
        }
        return null;
    }

    /**
     * Counter-mode encryption. The nonce is the challenge XOR the characteristic's UUID bytes,
     * with the channel counter XORed little-endian into its first 4 bytes. Counter c covers output
     * bytes 0 to 15, and c+1 covers bytes 16 to 19. Payloads are zero-padded to 20 bytes, bytes
     * past 20 are dropped, and the output is 20 bytes. For example, counter 0 uses blocks 0 and 1,
     * and the next call uses blocks 2 and 3. Writes to the notify characteristic pass through
     * unencrypted.
     */
    public byte[] encryptPayload(BluetoothGattCharacteristic ch, byte[] payload) {
        byte[] result = payload;
        if (this.sessionKey != null && this.challenge != null) {
            byte[] uuidBytes = uuidToBytes(ch.getUuid());
            if (Arrays.equals(uuidBytes, this.notifyUuidBytes)) {
                return payload;
            }
            if (result.length < 20) {
                result = Arrays.copyOf(result, 20);
            }
            byte[] output = new byte[20];
            byte[] challengeCopy = Arrays.copyOf(this.challenge, 16);
            int counterOfs = !Arrays.equals(uuidBytes, this.streamControlUuidBytes) ? 1 : 0;
            byte[] tmp1 = new byte[16];
            byte[] tmp2 = new byte[16];
            int cval = this.counters[counterOfs];
            int cval2 = cval + 1;
            for (int i = 0; i < 4; i++) {
                int shift = i * 8;
                tmp1[i] = (byte) ((cval >> shift) & 255);
                tmp2[i] = (byte) ((cval2 >> shift) & 255);
            }
            xorInto(challengeCopy, challengeCopy, uuidBytes);
            xorInto(tmp1, challengeCopy, tmp1);
            xorInto(tmp2, challengeCopy, tmp2);
            byte[] enc1 = aesEncrypt(tmp1);
            byte[] enc2 = aesEncrypt(tmp2);
            xorBytes(16, output, 0, enc1, 0, result, 0);
            xorBytes(4, output, 16, enc2, 0, result, 16);
            int[] iArr = this.counters;
            // The counter moves by 2 because each call uses two counter values.
            iArr[counterOfs] = iArr[counterOfs] + 2;
            return output;
        } 
        else 
        {
            return null;
        }
    }

    /**
     * Builds a 26-byte CMAC input from up to 16 bytes of incomingData (zero-filled if shorter),
     * the first 4 challenge bytes and the 6 MAC bytes. It returns 20 bytes: the same incoming
     * bytes followed by the first 4 CMAC bytes at indexes 16 to 19. Bytes of incomingData past
     * index 15 are not used.
     */
    public byte[] buildChallengeResponse(String macAddress, byte[] incomingData) {
        
        byte[] dataToReturn;
        if (this.challenge == null || this.sessionKey == null) 
        {
            CLog.w("TagCrypto", "challenge or session key is null", null);
            dataToReturn = incomingData;
        }
        else
        {
            byte[] paddedPlaintext = new byte[26];
            byte[] ciphertext = new byte[20];
            int garbageLen = 16;
            
            if (incomingData.length < 16) {
                garbageLen = incomingData.length;
            }
            copyBytes(garbageLen, paddedPlaintext, 0, incomingData, 0);
            copyBytes(4, paddedPlaintext, 16, this.challenge, 0);
            copyBytes(6, paddedPlaintext, 20, macToBytes(macAddress), 0);
            byte[] macBytes = computeCmac(paddedPlaintext);
            copyBytes(garbageLen, ciphertext, 0, incomingData, 0);
            copyBytes(4, ciphertext, 16, macBytes, 0);
            dataToReturn = ciphertext;
        }
        return dataToReturn;
    }
    
}
