package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Accepts a value that holds some text other than white space.
 */
public class ValidateEmptyText implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        String value = field.getValue();
        // trim drops spaces and control characters, so a value holding only those fails.
        return value != null && value.trim().length() > 0;
    }
}
