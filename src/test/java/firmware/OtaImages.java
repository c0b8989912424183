package firmware;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import merge.CheckSumUtils;

/**
 * Writes OTA images as FirmwareReader reads them: a 32-byte header, a 16-entry part table, the
 * security magic with 40 bytes of security data, then the parts (ids 1, 2, ...) one after another.
 */
public class OtaImages {

    /**
     * 32 header bytes, 16 table entries of 16 bytes, a 4-byte magic and 40 security bytes, so
     * parts start at 332. The securityMagic given must be 4 ASCII characters.
     */
    public static final int PARTS_OFFSET = 32 + 16 * 16 + 4 + 40;

    public static File write(File file, String securityMagic, byte[]... parts) throws IOException {
        int size = PARTS_OFFSET;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("OTA1V100C2.3".getBytes(StandardCharsets.US_ASCII));
        b.put(new byte[]{0x20, 0x26, 0x12, 0x12});
        // The count byte, 7 zero bytes and the 8-byte module id bring the header to 32 bytes.
        b.put((byte) parts.length).put(new byte[7]).put("MOD-0042".getBytes(StandardCharsets.US_ASCII));
        int offset = PARTS_OFFSET;
        for (int i = 0; i < parts.length; i++) {
            // Entries sit at fixed places, so a 17th part would run into the security magic.
            b.position(32 + 16 * i);
            b.putInt(i + 1).putInt(parts[i].length).putInt(offset)
                    .putShort((short) CheckSumUtils.calculate(parts[i], 0, parts[i].length));
            b.position(offset);
            b.put(parts[i]);
            offset += parts[i].length;
        }
        b.position(32 + 16 * 16);
        b.put(securityMagic.getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 40; i++) {
            b.put((byte) (0xC0 + i));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /**
     * Bytes that differ from package to package, so a package sent in the wrong place shows.
     */
    public static byte[] pattern(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // The i / 512 term makes each 512-byte package differ: byte 512 is seed + 1 (mod 256),
            // not seed.
            data[i] = (byte) (seed + i * 7 + i / 512);
        }
        return data;
    }
}
