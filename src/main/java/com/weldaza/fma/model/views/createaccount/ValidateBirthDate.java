package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Accepts a birth date written as the create account fields hold it, "yyyy-MM-dd" (for example
 * "1990-03-05"). The minimum age is checked apart, by validateAge.
 */
public class ValidateBirthDate implements ValidateField<CreateAccountFieldInfo> {

    /**
     * Youngest age allowed to hold an account (COPPA), unless the customization disables the
     * restriction.
     */
    public static final int MINIMUM_AGE = 13;

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        // Checks only the format; a future date or an underage client passes here and is rejected
        // by validateAge.
        return parse(field.getValue()) != null;
    }

    /**
     * True when the birth date makes the client at least MINIMUM_AGE years old today, or when the
     * COPPA age restriction is disabled. A missing or unreadable date fails, since the age cannot
     * be told.
     */
    public static boolean validateAge(CreateAccountFieldInfo field) {
        if (ApplicationConstants.CUSTOMIZATIONS_DISABLE_COPPA_AGE_RESTRICTION) {
            return true;
        }

        Date birthDate = parse(field.getValue());
        if (birthDate == null) {
            return false;
        }

        // Starts from the current date and time.
        Calendar latestAllowed = Calendar.getInstance();
        // Cut-off is today minus MINIMUM_AGE years; for example, someone turning 13 today is
        // exactly at the cut-off.
        latestAllowed.add(Calendar.YEAR, -MINIMUM_AGE);
        // Uses !after rather than before so a birth date on the cut-off day passes; the parsed
        // date is midnight, earlier than the cut-off's time of day.
        return !birthDate.after(latestAllowed.getTime());
    }

    private static Date parse(String value) {
        // A null or empty value counts as unreadable.
        if (value == null || value.isEmpty()) {
            return null;
        }
        // A new formatter on each call, since SimpleDateFormat keeps state while parsing;
        // Locale.US keeps parsing the same on every device locale.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        // Strict parsing rejects impossible dates, such as month 13 or day 32, instead of rolling
        // them over.
        formatter.setLenient(false);
        try {
            return formatter.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
