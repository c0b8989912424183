/*
 * Describes one update job and builds it. Builder collects a firmware file (given as a path, or
 * copied from a stream into the app's files directory), per-part files, extra part sources and a
 * part configuration. build() checks the part files against that configuration and assembles the
 * sources in a fixed order: firmware reader, file parts, then extras. OTAUpdater.startUpdate reads
 * the listener and sources through the protected getters. The public getters report values from
 * the first FirmwareReader among the sources.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;
import android.util.Log;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlPartParam;
import com.actions.ibluz.ota.data.xml.XmlPartSub;

import firmware.FilePartManager;
import firmware.FirmwarePartSource;
import firmware.FirmwareReader;

import merge.FileUtils;
import merge.HexDump;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 不要用户关心packager
 */
public final class Update {

    /**
     * Label returned by getFileVersion and getModuleNum when no source is a FirmwareReader, as
     * when only part files or extra sources were added.
     */
    public static final String NORMAL_PART = "普通分区";
    private final OnUpdateListener listener;
    private final List<FirmwarePartSource> partManagers;

    private Update(OnUpdateListener listener, List<FirmwarePartSource> partManagers) {
        this.listener = listener;
        this.partManagers = partManagers;
    }

    /**
     * Returns the case version of the first FirmwareReader in the list, which build() places first
     * when a firmware was added.
     */
    public String getFileVersion() {
        for (FirmwarePartSource source : partManagers) {
            if (source instanceof FirmwareReader) {
                return ((FirmwareReader) source).getCaseVersion();
            }
        }
        return NORMAL_PART;
    }

    public String getModuleNum() {
        for (FirmwarePartSource source : partManagers) {
            if (source instanceof FirmwareReader) {
                return ((FirmwareReader) source).getModuleNum();
            }
        }
        return NORMAL_PART;
    }

    /**
     * Without a FirmwareReader this gives false, and getVerifyData gives null; either one makes
     * OTAUpdater skip the verify packet.
     */
    public boolean isVerifyMagic() {
        for (FirmwarePartSource source : partManagers) {
            if (source instanceof FirmwareReader) {
                return ((FirmwareReader) source).isDma();
            }
        }
        return false;
    }

    public byte[] getVerifyData() {
        for (FirmwarePartSource source : partManagers) {
            if (source instanceof FirmwareReader) {
                return ((FirmwareReader) source).getSecurityData();
            }
        }
        return null;
    }

    /**
     * Package-private access for OTAUpdater, which passes the sources to PartManagerSet and
     * reports through this listener.
     */
    protected OnUpdateListener getListener() {
        return listener;
    }

    protected List<FirmwarePartSource> getPartManagers() {
        return partManagers;
    }

    public static class Builder {
        private String firmwarePath;
        private OnUpdateListener listener;
        /**
         * Rebuilt on every build(); extraPartManagers keeps the sources added through
         * addPartManager across builds.
         */
        private List<FirmwarePartSource> partManagers = new ArrayList<>();
        private List<FirmwarePartSource> extraPartManagers = new ArrayList<>();
        /**
         * Keyed by part id, so adding a second file for the same id replaces the earlier path.
         */
        private HashMap<Byte, String> partFiles = new HashMap<>();
        private UpdatePartConfig partConfig;

        /**
         * 指定固件
         */
        public Builder addFirmware(String firmwarePath) {
            HexDump.checkNotNull(firmwarePath, "firmwarePath ==null");
            File file = new File(firmwarePath);
            if (!file.exists()) {
                throw new IllegalArgumentException("firmware not exists");
            }
            // Only the path is kept; the file is opened by FirmwareReader in build().
            this.firmwarePath = firmwarePath;
            return this;
        }

        /**
         * 指定欲升级的固件
         *
         * @param firmwareInputStream input stream
         * @param context             Context
         * @return Builder
         */
        public Builder addFirmware(InputStream firmwareInputStream, Context context) {
            HexDump.checkNotNull(firmwareInputStream, "firmwareInputStream == null");
            HexDump.checkNotNull(context, "context == null");
            // The path is fixed, so each call overwrites the previous copy; deleting first makes
            // the copy start from an empty file.
            String path = context.getFilesDir().getAbsolutePath() + "/firmware.OTA";
            File file = new File(path);
            if (file.exists()) {
                // 首先删除
                file.delete();
            }
            FileUtils.copyStreamToFile(firmwareInputStream, file);
            // If the copy left no file behind, the stream is rejected here rather than in build().
            if (!file.exists()) {
                throw new IllegalArgumentException("firmware not exists");
            }
            this.firmwarePath = path;
            return this;
        }

        public Builder listener(OnUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder addPartManager(FirmwarePartSource partManager) {
            extraPartManagers.add(HexDump.checkNotNull(partManager, "partManager == null"));
            return this;
        }

        public Builder addFile(byte partId, String filePath) {
            HexDump.checkNotNull(filePath, "filePath == null");
            File file = new File(filePath);
            if (!file.exists()) {
                throw new IllegalArgumentException("file not exists");
            }
            partFiles.put(HexDump.checkNotNull(partId, "partId == null"), filePath);
            return this;
        }

        public Builder partConfig(UpdatePartConfig partConfig) {
            HexDump.checkNotNull(partConfig, "updatePartConfig == null");
            this.partConfig = partConfig;
            return this;
        }


        public Update build() {
            // The collections are never null, so an empty one means that nothing was added.
            if (firmwarePath == null && partFiles.isEmpty() && extraPartManagers.isEmpty()) {
                throw new NullPointerException("Nothing to update.");
            }
            // Without a configuration, a default one is used with parts 1, 2, 0x10 and 0x11 and
            // the size limits given as hex strings, the two data parts each naming one sub-file.
            if (partConfig == null) {
                List<XmlPartConfig> partConfigList = new ArrayList<>();
                XmlPartParam param1 = new XmlPartParam(1, "0x10000");
                XmlPartConfig part1 = new XmlPartConfig("brec是第一分区，允许最大大小64KB", 1, param1, null);

                XmlPartParam param2 = new XmlPartParam(1, "0x200000");
                XmlPartConfig part2 = new XmlPartConfig("lfi是第二个分区，允许最大大小2M", 2, param2, null);

                XmlPartParam param3 = new XmlPartParam(1, "0x100000");
                XmlPartSub sub3 = new XmlPartSub("alarm1.mp3");
                List<XmlPartSub> subList3 = new ArrayList<>();
                subList3.add(sub3);
                XmlPartConfig part3 = new XmlPartConfig("第一个数据分区，允许最大大小1M", 0x10, param3, subList3);

                XmlPartParam param4 = new XmlPartParam(1, "0x100000");
                XmlPartSub sub4 = new XmlPartSub("alarm2.mp3");
                List<XmlPartSub> subList4 = new ArrayList<>();
                subList4.add(sub4);
                XmlPartConfig part4 = new XmlPartConfig("第二个数据分区，允许最大大小1M", 0x11, param4, subList4);

                partConfigList.add(part1);
                partConfigList.add(part2);
                partConfigList.add(part3);
                partConfigList.add(part4);

                try {
                    partConfig = new UpdatePartConfig(partConfigList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (partFiles != null) {
                for (Map.Entry<Byte, String> entry : partFiles.entrySet()) {
                    File file = new File(entry.getValue());
                    // Each part file must use a configured part id and must not exceed that part's
                    // maximum size; the length is cast to int before the check.
                    if (!partConfig.isValidFilePartId(entry.getKey())) {
                        throw new IllegalArgumentException("file part id " + entry.getKey() + " not valid");
                    }
                    if (!partConfig.isValidFilePartSize(entry.getKey(), (int) file.length())) {
                        throw new IllegalArgumentException("file part with id " + entry.getKey()
                                + " has a max size limit "
                                + partConfig.getPartMaxSize(entry.getKey())
                                + " , your file is too large");
                    }
                }
            }
            // Each build starts from an empty list of sources.
            partManagers.clear();
            //if a firmware has been set
            if (firmwarePath != null) {
                try {
                    //add firmware partManager
                    FirmwarePartSource partManager = new FirmwareReader(firmwarePath, partConfig);
                    partManagers.add(partManager);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Init firmware fail, invalid firmware file.");
                }
            }

            if (partFiles != null && partFiles.size() > 0) {
                // All part files share one FilePartManager, added after the firmware reader.
                partManagers.add(new FilePartManager(partFiles, partConfig));
            }

            if (extraPartManagers != null && extraPartManagers.size() > 0) {
                partManagers.addAll(extraPartManagers);
            }
            // The Update gets its own copy, so a later build() that clears partManagers leaves
            // earlier Update objects unchanged.
            List<FirmwarePartSource> managers = new ArrayList<>(partManagers);
            Log.d("Update", "build: " + managers.size());
            return new Update(listener, managers);
        }

    }

}
