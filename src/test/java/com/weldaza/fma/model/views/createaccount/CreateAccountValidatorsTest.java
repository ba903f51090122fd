/*
 * Checks that the create-account fields and the connect-account e-mail check accept and refuse the
 * right values. The helper valid writes a value into a field's info and then asks that field, so
 * each case runs the validator the field carries. A value set on a field stays there until the
 * next call sets another.
 */
package com.weldaza.fma.model.views.createaccount;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFields;
import com.weldaza.fma.domain.view.CreateConnectAccountViewDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountValidatorsTest {

    /**
     * isValid takes no argument, so the value under test must be placed in the field's info first,
     * and each assertion sets its own value.
     */
    private static boolean valid(CreateAccountFields field, String value) {
        field.getInfo().setValue(value);
        return field.isValid();
    }

    @Test
    public void eachFieldUsesItsValidator() {
        assertFalse(valid(CreateAccountFields.FirstName, "  "));
        assertTrue(valid(CreateAccountFields.FirstName, "Ann"));

        assertFalse(valid(CreateAccountFields.EmailOptIn, null));
        assertTrue(valid(CreateAccountFields.EmailOptIn, "false"));

        assertFalse(valid(CreateAccountFields.LiabilityRelease, "false"));
        assertTrue(valid(CreateAccountFields.LiabilityRelease, "true"));

        // The birth date field accepts the year-month-day form and refuses the slash form with the
        // day first.
        assertFalse(valid(CreateAccountFields.BirthDate, "05/03/1990"));
        assertTrue(valid(CreateAccountFields.BirthDate, "1990-03-05"));
    }

    @Test
    public void connectAccountEmailMustBeAWholeAddress() {
        // The domain is built with null because only validateEmail is used. The cases show that
        // mixed case and hyphens pass, that the part after @ needs a dot-separated suffix, and
        // that trailing whitespace is not trimmed.
        CreateConnectAccountViewDomain domain = new CreateConnectAccountViewDomain(null);
        assertTrue(domain.validateEmail("A.b@x-y.com"));
        assertFalse(domain.validateEmail("a@b"));
        assertFalse(domain.validateEmail("a@b.com "));
    }
}
