/*
 * Reads a packed firmware image: the constructor opens the file and parses a fixed header, so the
 * part table exists before anything else is asked. The header gives four text fields (magic, SDK
 * version, case version, date), a part count, a module number, up to 16 part entries of id, size,
 * offset and checksum, then a security block. Each part is then served in fixed-size packages:
 * getPackageCount says how many packages a part has, and readPackage seeks to the part's offset
 * plus the package index. close releases the shared RandomAccessFile, after which reads fail.
 */
package firmware;

import android.util.Log;

import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.UpdatePartConfig;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import merge.HexDump;

public class FirmwareReader implements FirmwarePartSource {

    private final String TAG = FirmwareReader.class.getSimpleName();
    /**
     * Gives the maximum size for each part id, which goes into each UpdatePart built from the
     * header.
     */
    private final UpdatePartConfig partConfig;
    /**
     * Each reader keeps its own open file and length, so it reads from the image it was built on.
     */
    public RandomAccessFile file;
    public long fileLength;

    /**
     * These header strings are set only by parseHeader and are trimmed, so padding spaces in the
     * fixed-width fields do not end up in them.
     */
    private String magic;
    private String sdkVersion;
    private String caseVersion;
    private String date;
    private String moduleNum;

    private String securityMagic;
    private byte[] securityData;

    /**
     * Both collections hold the same UpdatePart objects: partMap is keyed by the byte id, while
     * parts keeps the header order and is what the lookup methods scan.
     */
    private HashMap<Byte, UpdatePart> partMap = new HashMap<>();
    private List<UpdatePart> parts = new ArrayList<>();

    /**
     * An open failure is printed and rethrown as is, so no reader exists without an open file.
     */
    public FirmwareReader(String filepath, UpdatePartConfig updatePartConfig) throws Exception {
        partConfig = updatePartConfig;
        try {
            //r表示只读
            file = new RandomAccessFile(filepath, "r");
            fileLength = file.length();
        } catch (Exception e1) {
            e1.printStackTrace();
            throw e1;
        }
        // The header is parsed once, in the constructor, so the part list is complete before any
        // package is read. A header that fails to parse closes the file before the error goes on.
        try {
            parseHeader();
        } catch (Exception e) {
            close();
            throw e;
        }

    }

    @Override
    public byte[] readPackage(byte partId, short packageId) {
        // Returns 512 bytes; past the end of a part or the file the bytes left unread stay zero. A
        // failed read throws, so no zero package is sent as data.
        byte[] packageData = new byte[OTAUpdater.PER_PACKAGE_SIZE];
        try {
            //要读取的内容起始位置
            int offset = getPartOffset(partId);
            // For example, a part at offset 4096 and package 3 at 512 bytes per package seeks to
            // 4096 + 3 * 512 = 5632.
            file.seek(offset + packageId * OTAUpdater.PER_PACKAGE_SIZE);
            //开始读取
            file.read(packageData);
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new IllegalStateException("Read package fail", e1);
        }
        return packageData;
    }

    /**
     * 获取指定part的包个数
     */
    @Override
    public int getPackageCount(byte partId) {
        // Rounds the part size up to whole packages: a 1000-byte part at 512 per package gives
        // ceil(1.953) = 2, and an id not in the header gives 0.
        int num = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getId() == partId) {
                int size = parts.get(i).getSize();
                num = (int) Math.ceil(size * 1.0 / OTAUpdater.PER_PACKAGE_SIZE);
            }
        }
        return num;
    }

    private int getPartOffset(byte partId) {
        int offset = 0;
        // The loop does not stop at a match, so if an id appears twice the last entry's offset is
        // used.
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getId() == partId) {
                offset = parts.get(i).getOffset();
            }
        }
        return offset;
    }

    @Override
    public void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * 顺序读取
     */
    private void parseHeader() throws Exception {
        // Fields are read at fixed offsets: magic at 0, SDK version at 4, case version at 8, date
        // at 12, part count at 16, seven reserved bytes, module number at 24, and part entries
        // from 32.
        int index = 0;
        byte[] bytes = new byte[4];
        file.seek(index);
        file.read(bytes);
        magic = new String(bytes, "GB2312").trim();
        Log.i(TAG, "initFirmwarePart:magic " + magic);
        // Only a magic starting with OTA is accepted; anything else aborts parsing, and the
        // constructor then closes the file.
        if (!magic.startsWith("OTA")) {
            Log.i(TAG, "OTA:magic !mMagic.equals(\"OTA\") " + magic);
            throw new IllegalStateException("Invalid firmware file");
        }
        index = index + bytes.length;
        file.seek(index);
        file.read(bytes);
        sdkVersion = new String(bytes, "GB2312").trim();
        Log.i(TAG, "initFirmwarePart: sdkVersion" + sdkVersion);
        index = index + bytes.length;
        file.seek(index);
        file.read(bytes);
        caseVersion = new String(bytes, "GB2312").trim();
        Log.i(TAG, "initFirmwarePart: caseVersion" + caseVersion);
        index = index + bytes.length;
        file.seek(index);
        file.read(bytes);
        date = HexDump.ByteUtils.bytesToString(bytes, 0, bytes.length);
        Log.i(TAG, "initFirmwarePart:date " + date);
        index = index + bytes.length;
        file.seek(index);
        //读取分区数量
        byte totalPart = file.readByte();
        Log.i(TAG, "initFirmwarePart:totalPart " + totalPart);
        index++;
        //跳过7个保留字节
        index += 7;
        byte[] moduleNumBytes = new byte[8];
        file.seek(index);
        file.read(moduleNumBytes);
        moduleNum = new String(moduleNumBytes, "GB2312").trim();
        Log.i(TAG, "initFirmwarePart: moduleNum" + moduleNum);
        index = index + moduleNumBytes.length;
        // Each entry takes 16 bytes: a 4-byte id, 4-byte size, 4-byte offset, 2-byte checksum and
        // 2 reserved bytes.
        for (int i = 0; i < totalPart; i++) {
            byte[] tempBytes = new byte[4];
            file.seek(index);
            file.read(tempBytes);
            int partId = HexDump.NumberBytes.toInt(tempBytes);
            index = index + tempBytes.length;
            Log.i(TAG, "initFirmwarePart:partId " + (byte) partId);
            file.seek(index);
            file.read(tempBytes);
            int partSize = HexDump.NumberBytes.toInt(tempBytes);
            index = index + tempBytes.length;
            Log.i(TAG, "initFirmwarePart:partSize " + partSize);
            file.seek(index);
            file.read(tempBytes);
            int partOffset = HexDump.NumberBytes.toInt(tempBytes);
            index = index + tempBytes.length;
            Log.i(TAG, "initFirmwarePart:partOffset " + partOffset);
            byte[] checksumBytes = new byte[2];
            file.seek(index);
            file.read(checksumBytes);
            short partCheckSum = HexDump.NumberBytes.toShort(checksumBytes);
            index = index + checksumBytes.length;
            Log.i(TAG, "initFirmwarePart:partCheckSum " + partCheckSum);
            //reserved
            index = index + 2;
            // The 4-byte id is cut to its low byte, which is the key used by every part lookup.
            UpdatePart updatePart = new UpdatePart((byte) partId, partSize, partConfig.getPartMaxSize(partId), partOffset, partCheckSum);
            partMap.put((byte) partId, updatePart);
            //添加到partList中
            parts.add(updatePart);
        }
        //最多16个 如果没达到要跳过对应个数的分区
        if (totalPart < 16) {
            // The table always spans 16 slots of 16 bytes; with 3 parts, index is 32 + 48 = 80 and
            // the skip adds 13 * 16 = 208, reaching 288.
            int skipIndex = (16 - totalPart) * 16;
            index += skipIndex;
        }
        // The security block follows the 288-byte header: a 4-byte magic, then 40 bytes of data,
        // ending at 332.
        file.seek(index);
        file.read(bytes);
        securityMagic = new String(bytes, "GB2312").trim();
        Log.i(TAG, "initFirmwarePart: security magic " + securityMagic);
        index += bytes.length;
        securityData = new byte[40];
        file.seek(index);
        file.read(securityData);
        index += securityData.length;
    }


    @Override
    public List<UpdatePart> getParts() {
        // Returns the reader's own list, so changes by a caller affect later package counts and
        // offsets.
        return parts;
    }

    public String getCaseVersion() {
        return caseVersion;
    }

    public String getModuleNum() {
        return moduleNum;
    }

    @Override
    public boolean hasPart(byte partId) {
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getId() == partId) {
                return true;
            }
        }
        return false;
    }

    public boolean isDma() {
        // The comparison ignores case, and securityMagic is always set once the constructor has
        // returned.
        if (securityMagic.equalsIgnoreCase("DMA-")) {
            return true;
        }
        return false;
    }

    public byte[] getSecurityData() {
        return securityData;
    }


}
