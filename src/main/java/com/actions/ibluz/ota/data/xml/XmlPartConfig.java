package com.actions.ibluz.ota.data.xml;

import java.util.List;

/**
 * One configured part: its id, its parameters and the sub files a data part lists.
 */
public class XmlPartConfig {

    private final String description;
    private final int id;
    private final XmlPartParam param;
    /**
     * subs may be null or empty; UpdatePartConfig then treats the part as taking no files.
     */
    private final List<XmlPartSub> subs;

    public XmlPartConfig(String description, int id, XmlPartParam param, List<XmlPartSub> subs) {
        this.description = description;
        this.id = id;
        this.param = param;
        this.subs = subs;
    }

    public int getId() {
        return id;
    }

    public XmlPartParam getParam() {
        return param;
    }

    public List<XmlPartSub> getSubs() {
        return subs;
    }
}
