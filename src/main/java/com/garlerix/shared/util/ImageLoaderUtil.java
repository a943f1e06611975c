package com.garlerix.shared.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderUtil {

    private ImageLoaderUtil() {
        //static
    }

    /**
     * Sets up the ImageLoader singleton with the default configuration. Later calls leave the
     * first configuration in place.
     */
    public static void build(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
