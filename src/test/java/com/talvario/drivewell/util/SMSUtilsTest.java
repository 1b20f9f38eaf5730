package com.talvario.drivewell.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login by mobile number: the number is checked and formatted as a US/Canada number. */
@RunWith(RobolectricTestRunner.class)
public class SMSUtilsTest {
    @Test
    public void usCanadaNumbersAreCheckedAndFormatted() {
        assertTrue(SMSUtils.isValidUSCanadianNumber("(808) 123-4567"));
        assertEquals("18081234567", SMSUtils.formatInputToUSCanadianNumber("808-123-4567"));
        assertEquals("18081234567", SMSUtils.formatInputToUSCanadianNumber("+18081234567"));
        assertFalse(SMSUtils.isValidUSCanadianNumber("80812a4567"));
        assertEquals("12345", SMSUtils.formatInputToUSCanadianNumber("12345"));
    }
}
