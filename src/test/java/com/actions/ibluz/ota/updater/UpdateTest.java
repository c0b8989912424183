/*
 * Checks how Update.Builder turns firmware images, data files and extra part sources into an
 * Update. It covers the version, module and security data exposed, and how FirmwareReader splits
 * parts into 512-byte packages. It also covers the inputs the builder refuses with
 * IllegalArgumentException and the order the part sources end up in. OtaImages writes the images
 * from byte patterns into a temporary folder.
 */
package com.actions.ibluz.ota.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;


import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlPartParam;
import com.actions.ibluz.ota.data.xml.XmlPartSub;

import firmware.FirmwarePartSource;
import firmware.FirmwareReader;
import firmware.OtaImages;
import firmware.UpdatePart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] part1 = OtaImages.pattern(1300, 1);
    private final byte[] part2 = OtaImages.pattern(512, 2);

    private File image(String securityMagic) throws IOException {
        return OtaImages.write(tmp.newFile(), securityMagic, part1, part2);
    }

    private File file(int length) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), OtaImages.pattern(length, 9));
        return f;
    }

    /**
     * Passes only when the build throws IllegalArgumentException; any other exception propagates.
     */
    private static void expectRefused(Runnable build) {
        try {
            build.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void buildsFromAFirmwarePathWithItsPartsAndSecurityBlock() throws Exception {
        Update update = new Update.Builder().addFirmware(image("DMA-").getPath()).build();

        assertEquals("C2.3", update.getFileVersion());
        assertEquals("MOD-0042", update.getModuleNum());
        // The "DMA-" magic turns verification on and supplies a 40-byte block; "NONE" in the
        // stream test leaves it off.
        assertTrue(update.isVerifyMagic());
        assertEquals((byte) 0xC0, update.getVerifyData()[0]);
        assertEquals(40, update.getVerifyData().length);
        FirmwareReader reader = (FirmwareReader) update.getPartManagers().get(0);
        List<UpdatePart> parts = reader.getParts();
        assertEquals(2, parts.size());
        assertEquals(2, parts.get(1).getId());
        assertEquals(1300, parts.get(0).getSize());
        // Parts lie back to back, so part 2 starts 1300 bytes after part 1.
        assertEquals(OtaImages.PARTS_OFFSET + 1300, parts.get(1).getOffset());
        assertEquals(0x200000, parts.get(1).getMaxSize());
        // 1300 bytes make 3 packages of 512, and an absent part id gives 0.
        assertEquals(3, reader.getPackageCount((byte) 1));
        assertEquals(1, reader.getPackageCount((byte) 2));
        assertEquals(0, reader.getPackageCount((byte) 7));
        assertArrayEquals(Arrays.copyOfRange(part1, 512, 1024), reader.readPackage((byte) 1, (short) 1));
        assertArrayEquals(part2, reader.readPackage((byte) 2, (short) 0));

        byte[] other = OtaImages.pattern(1300, 7);
        // Building a second update leaves the first reader reading its own file.
        new Update.Builder().addFirmware(OtaImages.write(tmp.newFile(), "NONE", other).getPath()).build();
        assertArrayEquals(Arrays.copyOfRange(part1, 512, 1024), reader.readPackage((byte) 1, (short) 1));
        reader.close();
        // Once closed, the reader refuses to read.
        assertThrows(IllegalStateException.class, () -> reader.readPackage((byte) 1, (short) 1));
    }

    @Test
    public void buildsFromAStreamCopiedIntoAppStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        Update update = new Update.Builder().addFirmware(new FileInputStream(image("NONE")), context).build();

        assertEquals("C2.3", update.getFileVersion());
        assertFalse(update.isVerifyMagic());
        // The stream is copied into the app's files directory as firmware.OTA.
        assertTrue(new File(context.getFilesDir(), "firmware.OTA").exists());
    }

    @Test
    public void refusesAFileThatIsNotAnOtaImage() throws Exception {
        String path = file(600).getPath();
        expectRefused(() -> new Update.Builder().addFirmware(path).build());
        // A missing path is refused by addFirmware itself, before build.
        expectRefused(() -> new Update.Builder().addFirmware(path + ".missing"));
        UpdatePartConfig config = new UpdatePartConfig(Collections.emptyList());
        assertThrows(FileNotFoundException.class, () -> new FirmwareReader(path + ".missing", config));
    }

    @Test
    public void addFileTakesOnlyDataPartsWithinTheirMaxSize() throws Exception {
        File data = file(700);
        Update update = new Update.Builder().addFirmware(image("DMA-").getPath()).addFile((byte) 0x10, data.getPath()).build();

        FirmwarePartSource files = update.getPartManagers().get(1);
        UpdatePart part = files.getParts().get(0);
        assertEquals(0x10, part.getId());
        assertEquals(700, part.getSize());
        assertEquals(0x100000, part.getMaxSize());
        // 700 bytes take 2 packages. The second holds the last 188 bytes, padded with 324 zero
        // bytes to 512.
        assertEquals(2, files.getPackageCount((byte) 0x10));
        byte[] last = files.readPackage((byte) 0x10, (short) 1);
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(data.toPath()), 512, 700), Arrays.copyOf(last, 188));
        assertArrayEquals(new byte[324], Arrays.copyOfRange(last, 188, 512));

        // Part id 2 is refused as a data file.
        expectRefused(() -> new Update.Builder().addFile((byte) 2, data.getPath()).build());
        List<XmlPartConfig> small = Collections.singletonList(new XmlPartConfig("small", 0x10,
                new XmlPartParam(1, "0x200"), Collections.singletonList(new XmlPartSub("a.mp3"))));
        UpdatePartConfig config = new UpdatePartConfig(small);
        // With part 0x10 configured as "0x200", that is 512 bytes, the 700-byte file does not fit
        // and is refused.
        expectRefused(() -> new Update.Builder().partConfig(config).addFile((byte) 0x10, data.getPath()).build());
    }

    @Test
    public void sourcesFollowInOrderFirmwareFilesThenExtra() throws Exception {
        FirmwarePartSource extra = new FirmwareReader(image("NONE").getPath(), new UpdatePartConfig(Collections.emptyList()));
        Update.Builder builder = new Update.Builder().addPartManager(extra)
                .addFile((byte) 0x11, file(10).getPath()).addFirmware(image("DMA-").getPath());
        Update update = builder.build();

        // A second build still yields three sources.
        assertEquals(3, builder.build().getPartManagers().size());
        List<FirmwarePartSource> sources = update.getPartManagers();
        assertEquals(3, sources.size());
        // Whatever order they were added in, the firmware comes first, then data files, then extra
        // sources.
        assertTrue(sources.get(0) instanceof FirmwareReader);
        assertEquals(0x11, sources.get(1).getParts().get(0).getId());
        assertSame(extra, sources.get(2));
        // A part from a reader given an empty config has max size 0.
        assertEquals(0, extra.getParts().get(0).getMaxSize());

        Update filesOnly = new Update.Builder().addFile((byte) 0x11, file(10).getPath()).build();
        // Without firmware, version and module fall back to NORMAL_PART and there is no security
        // block.
        assertEquals(Update.NORMAL_PART, filesOnly.getFileVersion());
        assertEquals(Update.NORMAL_PART, filesOnly.getModuleNum());
        assertFalse(filesOnly.isVerifyMagic());
        assertNull(filesOnly.getVerifyData());
    }
}
