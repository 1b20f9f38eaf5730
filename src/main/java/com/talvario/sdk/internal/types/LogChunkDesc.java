/*
 * Describes a chunk of a log file by its start offset and length, plus a mutable upload position.
 * The two-argument constructor starts that position at startOffset. Equality and hashing ignore
 * the position, so a chunk matches itself at any stage of progress. clone copies all three fields
 * into a new object.
 */
package com.talvario.sdk.internal.types;

public class LogChunkDesc {

    /**
     * the offset in the file where the file chunk starts
     */
    final public long startOffset;
    /**
     * length of the chunk
     */
    final public int length;
    /**
     * offset in the chunk where log uploading has progressed
     */
    public long currentOffset;


    public LogChunkDesc(long startOffset, int length) {
        this.startOffset = startOffset;
        this.length = length;
        this.currentOffset = startOffset;
    }

    public LogChunkDesc(long startOffset, int length, long currentOffset) {
        this.startOffset = startOffset;
        this.length = length;
        this.currentOffset = currentOffset;

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (LogChunkDesc.class != obj.getClass())
            return false;
        LogChunkDesc other = (LogChunkDesc) obj;
        if (length != other.length)
            return false;
        if (startOffset != other.startOffset)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        // Folds the long into an int by XORing its two halves; startOffset 0 with length 10 hashes
        // to 10.
        result = prime * result + (int) (startOffset ^ (startOffset >>> 32));
        result = prime * result + length;
        return result;
    }

    @Override
    public String toString() {
        // The offset part prints as start/current.
        String result = "LogChunkDesc [offset=" + startOffset + "/" + currentOffset + ", "
                + "length=" + length + "]";
        return result;
    }

    @Override
    public LogChunkDesc clone() {
        // Builds the copy through the constructor instead of super.clone, so the class does not
        // need to implement Cloneable.
        LogChunkDesc c = new LogChunkDesc(startOffset, length, currentOffset);
        return c;
    }
}
