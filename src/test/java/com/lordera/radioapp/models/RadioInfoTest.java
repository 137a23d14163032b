/*
 * Checks RadioInfo.hasFreeLimit on Radio values built by the radio helper, with allowance and
 * usage in MB.
 */
package com.lordera.radioapp.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RadioInfoTest {

    private static RadioInfo radio(long allowed, long used, boolean expired) {
        Radio radio = new Radio();
        radio.allowed = allowed;
        radio.data_usage = used;
        radio.expired = expired;
        return new RadioInfo(radio);
    }

    @Test
    public void expiredRadioHasNoFreeLimit() {
        assertFalse(radio(3000, 0, true).hasFreeLimit(0));
    }

    @Test
    public void capIsAThirtiethOfAllowanceWhileEnoughIsLeft() {
        // With 3000 allowed and 100 used, 99 passes and 100 fails: the bound is 3000 / 30 = 100,
        // not the 2900 left.
        RadioInfo info = radio(3000, 100, false);
        assertTrue(info.hasFreeLimit(99));
        assertFalse(info.hasFreeLimit(100));
    }

    @Test
    public void capIsWhatIsLeftNearTheEndOfTheAllowance() {
        // With 2950 of 3000 used only 50 is left, less than 100, so the bound drops to 50.
        RadioInfo info = radio(3000, 2950, false);
        assertTrue(info.hasFreeLimit(49));
        assertFalse(info.hasFreeLimit(50));
    }
}
