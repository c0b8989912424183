package firmware;

import java.util.List;

/**
 * A source of parts for an update: each part is sent as packages of 512 bytes.
 */
public interface FirmwarePartSource {

    byte[] readPackage(byte partId, short packageId);

    int getPackageCount(byte partId);

    void close();

    List<UpdatePart> getParts();

    /**
     * PartManagerSet sends a part's reads to the first source whose hasPart is true.
     */
    boolean hasPart(byte partId);
}
