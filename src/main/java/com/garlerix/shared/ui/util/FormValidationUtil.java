package com.garlerix.shared.ui.util;

import com.andreabaccega.widget.FormEditText;

import java.util.List;

public class FormValidationUtil {

    private FormValidationUtil() {
        //static
    }

    /**
     * Tests every field, so each invalid one shows its error, not only the first.
     */
    public static boolean isValid(List<FormEditText> fields) {
        boolean valid = true;
        for (FormEditText field : fields) {
            valid = field.testValidity() && valid;
        }
        return valid;
    }
}
