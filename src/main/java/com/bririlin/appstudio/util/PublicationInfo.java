package com.bririlin.appstudio.util;

/**
 * A publication (application configuration) as the left menu's browse item shows it.
 */
public class PublicationInfo {

    public long id;

    public String displayName;

    public PublicationInfo(long id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }
}
