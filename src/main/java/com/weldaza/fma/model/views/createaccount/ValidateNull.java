package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Accepts any value that has been set, even an empty one; for fields whose widget always holds a
 * value once the user has made a choice (check boxes, spinners).
 */
public class ValidateNull implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        // Empty text passes; only a value that was never set fails.
        return field.getValue() != null;
    }
}
