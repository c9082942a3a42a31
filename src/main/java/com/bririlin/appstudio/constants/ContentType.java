/*
 * Content kinds with integer codes for storage; contentTypeForCode maps a stored code back to its
 * constant.
 */
package com.bririlin.appstudio.constants;

public enum ContentType {
    TOC(0), ARTICLE(1);

    private final int code;

    ContentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ContentType contentTypeForCode(Integer code) {
        if (code != null) {
            for (ContentType type : values()) {
                // Unboxing code here is safe because of the null check above; an unknown code
                // gives null.
                if (type.code == code) {
                    return type;
                }
            }
        }
        return null;
    }
}
