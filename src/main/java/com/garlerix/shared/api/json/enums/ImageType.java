/*
 * Image categories, each carrying the lowercase text that UserRestAPI sends as the image_type form
 * field.
 */
package com.garlerix.shared.api.json.enums;

public enum ImageType {
    CAR("car"),
    USER("user");
    private final String text;

    ImageType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
