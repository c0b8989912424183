/*
 * Holds a part's type and its max size kept as raw hex text, which UpdatePartConfig parses into an
 * int.
 */
package com.actions.ibluz.ota.data.xml;

public class XmlPartParam {

    private final int type;
    /**
     * A hex string such as "0x10000".
     */
    private final String maxSize;

    public XmlPartParam(int type, String maxSize) {
        this.type = type;
        this.maxSize = maxSize;
    }

    public String getMaxSize() {
        return maxSize;
    }
}
