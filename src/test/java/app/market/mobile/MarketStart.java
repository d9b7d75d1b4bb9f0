package app.market.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import example.browser.StubBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start: launches MarketActivity as Android does, under Robolectric, with internet on and the
 * stand-in browser installed, and prints the intent that it started or the text that it shows.
 * Run it with: mvn -q test -Dtest=MarketStart
 */
@RunWith(RobolectricTestRunner.class)
public class MarketStart {
    @Test
    public void start() throws InterruptedException {
        Device.internet(true);
        StubBrowser.install("example.browser", true);
        MarketActivity activity = Device.open().get();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            Intent intent = started.intent;
            System.out.println("started " + intent.getAction() + " " + intent.getData()
                    + "\n  package: " + intent.getPackage()
                    + "\n  request code: " + started.requestCode
                    + "\n  session: " + intent.getExtras().getBinder(
                            "android.support.customtabs.extra.SESSION")
                    + "\n  trusted: " + intent.getBooleanExtra(
                            "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY",
                            false));
            return;
        }
        System.out.print(Device.screenText(activity));
    }
}
