/*
 * Holds the name of one sub file that a part lists.
 */
package com.actions.ibluz.ota.data.xml;

public class XmlPartSub {

    private final String fileName;

    public XmlPartSub(String fileName) {
        this.fileName = fileName;
    }
}
