// Stand-in for Matisse's MimeType: the media type the picker offers.
package com.zhihu.matisse;

public final class MimeType {
    final String type;

    private MimeType(String type) {
        this.type = type;
    }

    public static MimeType ofImage() {
        return new MimeType("image/*");
    }
}
