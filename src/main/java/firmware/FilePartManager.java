/*
 * Serves update parts straight from files, one part per map entry. The constructor reads each
 * whole file once to sum its bytes, and records an UpdatePart at offset 0 with the configured max
 * size. readPackage reopens the file by path for each package, so parts and files are keyed by the
 * same ids.
 */
package firmware;

import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.UpdatePartConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import merge.CheckSumUtils;

/**
 * One part per file: the id is the map's key, the part starts at the file's first byte.
 */
public class FilePartManager implements FirmwarePartSource {

    private final List<UpdatePart> parts = new ArrayList<>();
    private final Map<Byte, String> files = new HashMap<>();

    public FilePartManager(Map<Byte, String> partFiles, UpdatePartConfig partConfig) {
        for (Map.Entry<Byte, String> entry : partFiles.entrySet()) {
            File file = new File(entry.getValue());
            int checkSum = 0;
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                // The short cast below keeps the sum's low 16 bits; if the read fails, the part
                // keeps checksum 0 and is still listed.
                checkSum = CheckSumUtils.calculate(bytes, 0, bytes.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte id = entry.getKey();
            // getPartMaxSize gives 0 for an id the config lacks, so such a part gets max size 0.
            parts.add(new UpdatePart(id, (int) file.length(), partConfig.getPartMaxSize(id), 0, (short) checkSum));
            files.put(id, entry.getValue());
        }
    }

    /**
     * 512 bytes; past the end of the file they stay zero.
     */
    @Override
    public byte[] readPackage(byte partId, short packageId) {
        byte[] data = new byte[OTAUpdater.PER_PACKAGE_SIZE];
        try (RandomAccessFile file = new RandomAccessFile(files.get(partId), "r")) {
            // Package n starts at byte n * 512, so package 3 starts at byte 1536.
            file.seek(packageId * OTAUpdater.PER_PACKAGE_SIZE);
            file.read(data);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an id with no file (a null path), surfaces as
            // IllegalStateException.
            throw new IllegalStateException("Read package fail", e);
        }
        return data;
    }

    @Override
    public int getPackageCount(byte partId) {
        for (UpdatePart part : parts) {
            if (part.getId() == partId) {
                // Rounds up: a 1000-byte part gives (1000 + 511) / 512 = 2 packages.
                return (part.getSize() + OTAUpdater.PER_PACKAGE_SIZE - 1) / OTAUpdater.PER_PACKAGE_SIZE;
            }
        }
        return 0;
    }

    @Override
    public void close() {
    }

    @Override
    public List<UpdatePart> getParts() {
        return parts;
    }

    @Override
    public boolean hasPart(byte partId) {
        return files.containsKey(partId);
    }
}
