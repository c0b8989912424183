/*
 * Tests MergeUtils's merge of several files into one image inside a fresh output folder: each test
 * writes OtaImages.pattern bytes to temporary files, merges them and reads the image back.
 * assertImage fixes the layout that both merge methods must produce: a 32-byte head starting with
 * the text DATA1.00 with the file count at byte 8, one 32-byte slot per file, then each file's
 * bytes zero-padded to a multiple of 512, and a total length that is a multiple of 512.
 */
package merge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import firmware.OtaImages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MergeUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the bytes to a new file in the temporary folder and returns its path;
     * TemporaryFolder.newFile throws if that name was already used, so each call needs its own
     * name.
     */
    private String file(String name, byte[] data) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    /**
     * Checks the head, each slot and each file's padded place in the image.
     */
    private static void assertImage(byte[] image, List<byte[]> files, String... names) {
        assertEquals("DATA1.00", new String(HexDump.ByteUtils.readChars(image, 0, 8)));
        assertEquals(files.size(), image[8]);
        assertEquals(0, image.length % 512);
        // The first file's data sits right after the head and all the slots, for example 32 + 3 *
        // 32 = 128 for three files. Padding counts from each file's own length, so this offset
        // need not be a multiple of 512.
        int offset = 32 + 32 * files.size();
        for (int i = 0; i < files.size(); i++) {
            byte[] data = files.get(i);
            // Slot i starts 32 + 32 * i bytes in: name at 0, data offset at 16, length at 20 and
            // checksum at 28.
            int slot = 32 + 32 * i;
            assertEquals(names[i], new String(HexDump.ByteUtils.readChars(image, slot, 11)));
            assertEquals(offset, HexDump.NumberBytes.readInt(image, slot + 16));
            assertEquals(data.length, HexDump.NumberBytes.readInt(image, slot + 20));
            assertEquals(CheckSumUtils.calculate(data, 0, data.length), HexDump.NumberBytes.readInt(image, slot + 28));
            assertArrayEquals(data, Arrays.copyOfRange(image, offset, offset + data.length));
            // Rounds up to whole 512-byte blocks: 1000 gives 1024 with 24 zero bytes after the
            // data, 512 stays 512 with none, and 3 gives 512.
            int padded = (data.length + 511) / 512 * 512;
            assertArrayEquals(new byte[padded - data.length], Arrays.copyOfRange(image, offset + data.length, offset + padded));
            offset += padded;
        }
        // Past the last padded file, the image may hold only zero bytes.
        assertArrayEquals(new byte[image.length - offset], Arrays.copyOfRange(image, offset, image.length));
    }

    @Test
    public void mergeFiles2NamesSlotsByTheFileNames() throws Exception {
        // The lengths 1000, 512 and 3 cover data longer than one block, exactly one block and a
        // tiny file.
        List<byte[]> data = Arrays.asList(OtaImages.pattern(1000, 1), OtaImages.pattern(512, 2), OtaImages.pattern(3, 3));
        List<String> paths = Arrays.asList(file("alarm1.mp3", data.get(0)), file("voice.longname", data.get(1)),
                file("README", data.get(2)));
        File out = tmp.newFolder("out");

        String merged = MergeUtils.mergeFiles2(out.getPath(), paths);

        // Both images are read only after this second merge into the same folder, so the test
        // expects it to leave the first image unchanged.
        String again = MergeUtils.mergeFiles2(out.getPath(), paths.subList(0, 1));

        assertEquals(out.getPath(), new File(merged).getParent());
        // Expected slot names are the base name cut to 8 characters and the extension cut to 3,
        // upper-cased and padded with spaces. For example, "voice.longname" gives "VOICE   LON",
        // and "README", which has no extension, gives three trailing spaces.
        assertImage(Files.readAllBytes(new File(merged).toPath()), data, "ALARM1  MP3", "VOICE   LON", "README     ");
        assertImage(Files.readAllBytes(new File(again).toPath()), data.subList(0, 1), "ALARM1  MP3");
    }

    @Test
    public void mergeFilesWithNamesUsesTheGivenNamesAndRefusesUnequalLists() throws Exception {
        List<byte[]> data = Arrays.asList(OtaImages.pattern(512, 4), OtaImages.pattern(700, 5));
        List<String> paths = Arrays.asList(file("a.bin", data.get(0)), file("b.bin", data.get(1)));

        // The slots must carry these given names, not a.bin and b.bin.
        String merged = MergeUtils.mergeFilesWithNames(tmp.newFolder("out").getPath(), paths,
                Arrays.asList("ring.wav", "bell.mp3"));

        assertImage(Files.readAllBytes(new File(merged).toPath()), data, "RING    WAV", "BELL    MP3");
        // A single name for two files must throw IllegalArgumentException before fail is reached.
        try {
            MergeUtils.mergeFilesWithNames(tmp.newFolder("other").getPath(), paths, Arrays.asList("ring.wav"));
            fail("one name for two files");
        } catch (IllegalArgumentException expected) {
        }
    }
}
