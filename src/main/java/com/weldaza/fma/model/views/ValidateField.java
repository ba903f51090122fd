package com.weldaza.fma.model.views;

/**
 * Checks the value held by a field.
 *
 * @param <T> the type holding the value
 */
public interface ValidateField<T> {

    /**
     * @return true when the value is acceptable
     */
    boolean validate(T field);
}
