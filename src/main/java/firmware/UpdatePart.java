/*
 * Immutable description of one part: id, byte size, configured max size, start offset in its
 * source and checksum. PartManagerSet copies all but the offset into the shake header.
 */
package firmware;

public class UpdatePart {

    private final byte id;
    private final int size;
    private final int maxSize;
    private final int offset;
    private final short checkSum;

    public UpdatePart(byte id, int size, int maxSize, int offset, short checkSum) {
        this.id = id;
        this.size = size;
        this.maxSize = maxSize;
        this.offset = offset;
        this.checkSum = checkSum;
    }

    public byte getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getOffset() {
        return offset;
    }

    public short getCheckSum() {
        return checkSum;
    }
}
