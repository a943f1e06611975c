package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer of the image upload: where the stored image can be fetched.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ImageJSON {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
