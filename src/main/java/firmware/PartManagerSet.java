/*
 * Merges the parts of several sources into one ordered list and answers per-part queries by id,
 * sending package reads to the first source whose hasPart matches. A sender walks the list with
 * getCurrentPartId, getNextPartId and isLastPart. It builds each part's shake header from its
 * UpdatePart and calls release to close every source.
 */
package firmware;

import java.util.ArrayList;
import java.util.List;

import merge.HexDump;

/**
 * The parts of all sources as one sequence, in list order. The current part is the first until
 * getNextPartId moves on.
 */
public class PartManagerSet {

    /**
     * Shake layout, 16 bytes, little-endian: part id (1), reserved (1), package count (2), size
     * (4), max size (4), checksum (2), reserved (2).
     */
    public static final int SHAKE_LENGTH = 16;

    private final List<FirmwarePartSource> sources;
    private final List<UpdatePart> parts = new ArrayList<>();
    /**
     * Index into parts, changed only by getNextPartId.
     */
    private int current;

    public PartManagerSet(List<FirmwarePartSource> sources) {
        this.sources = sources;
        for (FirmwarePartSource source : sources) {
            parts.addAll(source.getParts());
        }
    }

    public byte getCurrentPartId() {
        return parts.get(current).getId();
    }

    public byte getNextPartId(byte partId) {
        // An unknown id gives index -1, so current becomes 0 and the first part is returned;
        // moving past the last part makes getCurrentPartId throw IndexOutOfBoundsException.
        current = indexOf(partId) + 1;
        return getCurrentPartId();
    }

    public boolean isLastPart(byte partId) {
        return indexOf(partId) == parts.size() - 1;
    }

    public int getPackageCount(byte partId) {
        FirmwarePartSource source = sourceOf(partId);
        // An id that no source holds gives 0 packages.
        return source == null ? 0 : source.getPackageCount(partId);
    }

    public byte[] getPackageData(byte partId, short packageId) {
        return sourceOf(partId).readPackage(partId, packageId);
    }

    public byte[] getShakeData(byte partId) {
        UpdatePart part = parts.get(indexOf(partId));
        byte[] data = new byte[SHAKE_LENGTH];
        data[0] = partId;
        // The count is cast to short, keeping its low 16 bits; bytes 1, 14 and 15 stay zero.
        HexDump.NumberBytes.putShort(data, 2, (short) getPackageCount(partId));
        HexDump.NumberBytes.putInt(data, 4, part.getSize());
        HexDump.NumberBytes.putInt(data, 8, part.getMaxSize());
        HexDump.NumberBytes.putShort(data, 12, part.getCheckSum());
        return data;
    }

    public void release() {
        for (FirmwarePartSource source : sources) {
            source.close();
        }
    }

    private int indexOf(byte partId) {
        for (int i = 0; i < parts.size(); i++) {
            // If two parts share an id, the first one in list order wins.
            if (parts.get(i).getId() == partId) {
                return i;
            }
        }
        return -1;
    }

    private FirmwarePartSource sourceOf(byte partId) {
        for (FirmwarePartSource source : sources) {
            if (source.hasPart(partId)) {
                return source;
            }
        }
        return null;
    }
}
