package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Accepts only the value "true" (any case), so a required agreement must have been given.
 */
public class ValidateBoolean implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        // parseBoolean returns false for null or any text other than true, so a missing value
        // fails.
        return Boolean.parseBoolean(field.getValue());
    }
}
