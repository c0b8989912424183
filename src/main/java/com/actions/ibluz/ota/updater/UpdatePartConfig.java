package com.actions.ibluz.ota.updater;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts an update may hold: each part's max size, and which parts take files (those that
 * list sub files).
 */
public class UpdatePartConfig {

    private final Map<Integer, Integer> maxSizes = new HashMap<>();
    private final Map<Integer, Boolean> fileParts = new HashMap<>();

    /**
     * @throws NumberFormatException when a max size is not a hex number
     */
    public UpdatePartConfig(List<XmlPartConfig> configs) throws Exception {
        // With an empty list every lookup gives 0 or false. A repeated id keeps the last config's
        // values.
        for (XmlPartConfig config : configs) {
            String maxSize = config.getParam().getMaxSize();
            // The hex may carry a 0x or 0X prefix: "0x10000" gives 65536. A value above 0x7FFFFFFF
            // also throws.
            maxSizes.put(config.getId(), Integer.parseInt(maxSize.replaceFirst("^0[xX]", ""), 16));
            // Only a non-null, non-empty sub list makes a file part.
            fileParts.put(config.getId(), config.getSubs() != null && !config.getSubs().isEmpty());
        }
    }

    public int getPartMaxSize(int id) {
        Integer maxSize = maxSizes.get(id);
        // An unknown id has max size 0.
        return maxSize == null ? 0 : maxSize;
    }

    public boolean isValidFilePartId(byte id) {
        // The byte is widened with its sign, so only ids 0 to 0x7F match positive config ids; a
        // missing id gives false.
        return Boolean.TRUE.equals(fileParts.get((int) id));
    }

    public boolean isValidFilePartSize(byte id, int size) {
        // For an unknown id only a size of 0 or less passes.
        return size <= getPartMaxSize(id);
    }
}
