package com.LanmeVan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanmeVanTest {

    @Test
    public void secureRandStringIsFreshEachCall() {
        String first = LanmeVan.getSecureRandString();
        assertFalse(first.isEmpty());
        assertNotEquals(first, LanmeVan.getSecureRandString());
    }
}
