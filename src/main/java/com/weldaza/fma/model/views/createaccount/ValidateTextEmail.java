package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Accepts a value that is an e-mail address as a whole, by ApplicationConstants'
 * EMAIL_VALIDATION_PATTERN.
 */
public class ValidateTextEmail implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        String value = field.getValue();
        // A null value fails here instead of throwing. String.matches compiles the pattern again
        // on every call.
        return value != null && value.matches(ApplicationConstants.EMAIL_VALIDATION_PATTERN);
    }
}
