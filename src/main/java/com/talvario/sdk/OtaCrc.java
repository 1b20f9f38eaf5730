package com.talvario.sdk;

/**
 * Bitwise CRC-32 (polynomial 0x04C11DB7) kept in two 16-bit halves, with reflected input and output.
 */
public class OtaCrc {
  /**
   * The 32-bit register is split into crcB, the high half, and crcA, the low half. Both start at
   * 0xFFFF, giving 0xFFFFFFFF.
   */
  public long crcA = 0xFFFF;
  public long crcB = 0xFFFF;
  public boolean finalized = false;

  /**
   * Updates the crc with this data.  Can be called multiple times, even when offsets are not at block boundaries.
   * @param data bytes to add to the crc
   * @return true if the data was added, false if crc has been finalized
   */
  public boolean update(byte data[]) {
    return updateWithLength(data, data.length);
  }

  /**
   * Stop updating, and finalize the crc result.  After calling this, you cannot do any further updates.
   * @return the finalized crc in little-endian byte array form
   */
  public byte[] getResult() {
    if (!finalized) {
      finalizeCrc();
    }

    CLog.d("OTAFUCRC", "CRC finished: " + Long.toHexString((crcB << 16) | crcA));
    byte[] result = new byte[4];

    // Little-endian: byte 0 is the low byte of crcA and byte 3 the high byte of crcB.
    result[0] = (byte)(crcA & 0xFF);
    result[1] = (byte)(crcA >>> 8);
    result[2] = (byte)(crcB & 0xFF);
    result[3] = (byte)(crcB >>> 8);
    return result;
  }

  /**
   * Reset the crc to an initial state to update again, for example to restart and redo a crc.
   */
  public void reset() {
    crcA = 0xFFFF;
    crcB = 0xFFFF;
    finalized = false;
  }

  /**
   * length must not exceed data.length. After finalization this changes nothing and returns false
   * until reset.
   */
  public boolean updateWithLength(byte data[], int length) {

    if (finalized) {
      CLog.e("OTAFUCRC", "Can't update CRC after pulling the result - it has been finalized.");
      return false;
    }
    for (int i = 0; i < length; i++) {
      // Each byte is bit-reversed and placed in the top 8 bits, so this MSB-first loop computes
      // the reflected-input CRC.
      long currByte = reverseBits8(data[i]);
      currByte =  currByte << 24;
      crcA = crcA ^ (currByte & 0xffFF);
      crcB = crcB ^ ((currByte >>> 16)& 0xffFF);
      for (int ii = 8; ii > 0; ii--) {
        // Shift the register left one bit, carrying bit 16 of crcA into crcB. When bit 31 was set,
        // XOR in the polynomial halves.
        if (((crcB>>>15)&1L) == 1) {
          long crcAShifted = crcA << 1;
          crcB = crcB<<1 | crcAShifted >>>16 & 1L;
          crcA = crcAShifted & 0xFFFF;
          crcB &= 0xFFFF;
          crcA ^= 0x1DB7;
          crcB ^= 0x04C1;
        } else {
          long crcAShifted = crcA << 1;
          crcB = crcB << 1 | crcAShifted >>> 16 & 1L;
          crcA = crcAShifted & 0xFFFF;
          crcB &= 0xFFFF;
        }
      }
    }
    CLog.d("OTAFUCRC", "CRC so far: " + Long.toHexString((crcB << 16) | crcA));
    return true;
  }

  /**
   * Finalizes the crc.  After this, no more update() calls can be made.
   */
  private void finalizeCrc() {
    // bit reversal and bitwise inversion. After reversing, the former low order 16
    // bits are in crcB.

    long swab_crcAB =  reverseBits32( (crcB << 16) | crcA);

    // Reversing all 32 bits gives the reflected output; the XOR with 0xFFFF per half is the final
    // inversion.
    crcB = ((swab_crcAB >>> 16)& 0xffFF)^ 0xFFFF;
    crcA = (swab_crcAB & 0xffFF) ^ 0xFFFF;
    finalized = true;
    CLog.d("OTAFUCRC", "CRC finished: " + Long.toHexString((crcB << 16) | crcA));
  }


  private long reverseBits8(byte b) {
    long b_ = b & 0xFFL;

    long r_ = 0;
    for (int i = 0; i<8 ; i++) {
      if (( b_ & 1 ) > 0) {
        r_ |= (1L << (7-i));
      }
      b_ = b_ >>> 1;
    }
    return  r_;
  }

  private long reverseBits32(long b) {
    long b_ = b & 0xFFFFFFFFL;

    long r_ = 0;
    for (int i = 0; i < 32; i++) {
      if (( b_ & 1 ) > 0) {
        r_ |= (1L << (31-i));
      }
      b_ = b_ >>> 1;
    }
    return  r_;
  }


}
