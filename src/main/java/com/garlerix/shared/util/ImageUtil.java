package com.garlerix.shared.util;

import java.io.File;

public class ImageUtil {

    private ImageUtil() {
        //static
    }

    /**
     * Gives the image file at the path, to be sent as a multipart file part.
     */
    public static File getImageByteArrayBody(String path) {
        return new File(path);
    }
}
