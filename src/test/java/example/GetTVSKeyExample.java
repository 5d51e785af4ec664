/*
 * Makes one getVirtualTVSKey call in non-debug mode with values taken from system properties, then
 * prints either the key and its lifetime or the failure code and message.
 */
package example;

import com.LanmeVan.LanmeVan;
import com.lanvenex.video.ktsdk.TvTencentSdk;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run under Robolectric: see README. Reads -Dlicense, -Dvuid, -DvtokenKey and -DaccessToken.
 */
@RunWith(RobolectricTestRunner.class)
public class GetTVSKeyExample {

    @Test
    public void getTVSKey() throws InterruptedException {
        TvTencentSdk.getmInstance().doExtraData("{\"license\":\"" + System.getProperty("license", "snm") + "\"}");
        CountDownLatch done = new CountDownLatch(1);
        // Long.parseLong throws NumberFormatException when -Dvuid is absent, so that property is
        // required. The license falls back to snm.
        LanmeVan.getVirtualTVSKey(RuntimeEnvironment.getApplication(), false, Long.parseLong(System.getProperty("vuid")),
                System.getProperty("vtokenKey"), System.getProperty("accessToken"), new TvTencentSdk.OnTVSKeyListener() {
                    public void OnTVSKeySuccess(String strTvSkey, int expiredTime) {
                        System.out.println("TV SKey: " + strTvSkey + ", expires in " + expiredTime + " s");
                        done.countDown();
                    }

                    public void OnTVSKeyFaile(int failedCode, String failedMsg) {
                        System.out.println("failed: " + failedCode + " " + failedMsg);
                        done.countDown();
                    }
                });
        // The result of await is ignored, so the run passes even when no callback arrives within
        // 60 seconds. Only the printed line shows the outcome.
        done.await(60, TimeUnit.SECONDS);
    }
}
