/*
 * Checks two behaviours of the shared TvTencentSdk singleton: the license comes from the
 * extra-data JSON and falls back to "snm" when the text is empty or can't be parsed, and the
 * common executor runs submitted work on a thread named sdk_nm_thread_pool.
 */
package com.lanvenex.video.ktsdk;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvTencentSdkTest {

    @Test
    public void licenseComesFromExtraDataElseSnm() {
        TvTencentSdk sdk = TvTencentSdk.getmInstance();
        sdk.doExtraData("{\"license\":\"CIBN\"}");
        assertEquals("CIBN", sdk.getLicense());
        sdk.doExtraData("");
        assertEquals("snm", sdk.getLicense());
        sdk.doExtraData("{license");
        assertEquals("snm", sdk.getLicense());
    }

    @Test
    public void commonPoolRunsTasks() throws Exception {
        Future<String> name = TvTencentSdk.getmInstance().getCommonExecutorService()
                .submit(() -> Thread.currentThread().getName());
        assertEquals("sdk_nm_thread_pool", name.get());
    }
}
