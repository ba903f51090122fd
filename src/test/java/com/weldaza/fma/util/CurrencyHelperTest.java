package com.weldaza.fma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CurrencyHelperTest {

    private Locale previous;

    @Before
    public void setUp() {
        previous = Locale.getDefault();
        // Fixed to US so the expected strings don't depend on the machine's locale; it is put back
        // after each test.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(previous);
    }

    @Test
    public void studioLocaleGivesItsCurrency() {
        // A null currency id keeps the locale's own symbol.
        assertEquals("$1,234.50", CurrencyHelper.getFormatter("en-US", null).format(1234.5));
        // A locale code without a country falls back to the default currency instance.
        assertEquals("$1,234.50", CurrencyHelper.getFormatter("en", 0).format(1234.5));
    }

    @Test
    public void regionCurrencyIdReplacesTheSymbol() {
        assertEquals("\u00a31,234.50", CurrencyHelper.getFormatter("en-US", 113).format(1234.5));
        // An id may give a code and a space instead of a symbol.
        assertEquals("CHF 1,234.50", CurrencyHelper.getFormatter("en-US", 51).format(1234.5));
        // An id without a symbol leaves the amount bare.
        assertEquals("1,234.50", CurrencyHelper.getFormatter("en-US", 999).format(1234.5));
        // The studio's locale keeps its own separators on a device in another locale.
        assertTrue(CurrencyHelper.getFormatter("de-DE", 113).format(1234.5).startsWith("1.234,50"));
    }
}
