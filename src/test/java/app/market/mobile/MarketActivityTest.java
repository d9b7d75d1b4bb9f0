/*
 * Drives MarketActivity under Robolectric with StubBrowser installs and checks what it starts for
 * a result or what it shows instead. Each test installs one or more browsers, opens the activity
 * through Device.open or openUnanswered, then reads the next started intent and checks it with
 * assertTab. Holding a browser's monitor keeps the session worker from getting its answer, which
 * is how the no-session, fallback, no-browser and paused cases are staged. Device.settle is called
 * after each open so the worker's result has reached the main thread before anything is asserted.
 */
package app.market.mobile;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;

import app.zenlelia.mobile.R;
import example.browser.StubBrowser;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {
    /**
     * Extra key under which the tab intent carries the session binder; assertTab expects the key
     * whenever a browser package is set, even when its value is null.
     */
    private static final String SESSION = "android.support.customtabs.extra.SESSION";
    private static final String TRUSTED =
            "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";
    /**
     * The expected retry-screen messages; screenText puts each view's text on its own line, so the
     * button label follows on the next line.
     */
    private static final String OFFLINE = "인터넷 연결을 확인해 주세요.";
    private static final String NO_BROWSER =
            "HTTPS 주소를 열 수 있는 브라우저를 설치하거나 사용 설정해 주세요.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /**
     * Runs before each test so the active network has internet; tests that need the offline case
     * take it away themselves.
     */
    @Before
    public void internetOn() {
        Device.internet(true);
    }

    /**
     * Opens with the browser's service held, so that no session comes before the 1.5 s timeout;
     * meanwhile runs a little before it.
     */
    private static ActivityController<MarketActivity> openUnanswered(
            StubBrowser browser, Consumer<MarketActivity> meanwhile) throws InterruptedException {
        ActivityController<MarketActivity> controller;
        // The stub's warmup and newSession are synchronized, so while this monitor is held the
        // session worker thread blocks inside them and cannot answer.
        synchronized (browser) {
            controller = Robolectric.buildActivity(MarketActivity.class).setup();
            // Advances the main clock 1400 ms, still short of the timeout, so meanwhile sees the
            // activity before any outcome.
            ShadowLooper.idleMainLooper(1400, MILLISECONDS);
            meanwhile.accept(controller.get());
            // The last 100 ms brings the total to 1500 ms, so the timeout fires while the worker
            // is still blocked.
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
        }
        // After the monitor is released the worker finishes; settle joins it and runs whatever it
        // posted.
        Device.settle();
        return controller;
    }

    private static IntentForResult started(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Checks a started intent against the home page; a null browser means the plain intent with no
     * package, for which the session extras are not checked.
     */
    private static void assertTab(IntentForResult started, String browser, boolean session) {
        Intent intent = started.intent;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.home_url)),
                intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(browser, intent.getPackage());
        // The activity matches this request code in onActivityResult, as
        // closesOnlyWhenTheTabReturns shows.
        assertEquals(47, started.requestCode);
        if (browser == null) return;
        assertTrue(intent.getExtras().containsKey(SESSION));
        assertEquals(session, intent.getExtras().getBinder(SESSION) != null);
        // The TRUSTED flag is expected exactly when a session binder is present.
        assertEquals(session, intent.getBooleanExtra(TRUSTED, false));
    }

    @Test
    public void opensHomeInCustomTabWithSession() throws InterruptedException {
        StubBrowser browser = StubBrowser.install("example.browser", true);
        MarketActivity activity = Device.open().get();
        IntentForResult started = started(activity);
        assertTab(started, "example.browser", true);
        // The binder in the intent must be the same object as the callback that newSession
        // received.
        assertSame(browser.session.asBinder(), started.intent.getExtras().getBinder(SESSION));
        assertTrue(browser.warmedUp);
    }

    @Test
    public void opensWithoutSessionWhenTheServiceGivesNone() throws InterruptedException {
        StubBrowser browser = StubBrowser.install("example.browser", true);
        MarketActivity activity =
                openUnanswered(browser, early -> assertNull(started(early))).get();
        assertTab(started(activity), "example.browser", false);
        // Makes the service bind fail, so the activity must open the tab without a session for
        // this second launch too.
        shadowApp.declareActionUnbindable(StubBrowser.SERVICE_ACTION);
        assertTab(started(Device.open().get()), "example.browser", false);
    }

    @Test
    public void showsRetryWhenOfflineAndOpensOnRetry() throws InterruptedException {
        Device.internet(false);
        StubBrowser.install("example.browser", true);
        MarketActivity activity = Device.open().get();
        assertNull(started(activity));
        assertEquals(OFFLINE + "\n홈 다시 열기\n", Device.screenText(activity));
        Device.internet(true);
        // Child 1 is the retry button, the second line of the screen text.
        Device.screen(activity).getChildAt(1).performClick();
        Device.settle();
        assertTab(started(activity), "example.browser", true);
    }

    @Test
    public void closesOnlyWhenTheTabReturns() throws InterruptedException {
        StubBrowser.install("example.browser", true);
        ActivityController<MarketActivity> controller = Device.open();
        started(controller.get());
        // A result with a request code other than 47 must not finish the activity.
        shadowOf(controller.get()).callOnActivityResult(12, Activity.RESULT_OK, null);
        assertFalse(controller.get().isFinishing());
        controller.recreate();
        Device.settle();
        // The recreated activity does not start the tab a second time.
        assertNull(started(controller.get()));
        shadowOf(controller.get()).callOnActivityResult(47, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void choosesTheDefaultBrowserOnlyWhenItOffersCustomTabs() throws InterruptedException {
        StubBrowser.install("a.plain", false);
        StubBrowser tabs = StubBrowser.install("b.tabs", true);
        // Here the default resolves to a.plain, which has no Custom Tabs service, so the plain
        // intent with no package is expected.
        assertTab(started(Device.open().get()), null, false);
        // With no default (the system asks), the first browser with the service is used.
        packages.setShouldShowActivityChooser(true);
        assertTab(started(Device.open().get()), "b.tabs", true);
        // With no default and no browser with the service, the plain intent.
        packages.removeActivity(tabs.activity);
        StubBrowser.install("c.plain", false);
        assertTab(started(Device.open().get()), null, false);
    }

    @Test
    public void fallsBackOnceToThePlainIntentWhenTheBrowserCannotStart() throws InterruptedException {
        StubBrowser browser = StubBrowser.install("a.tabs", true);
        StubBrowser.install("b.plain", false);
        // With activity checking on, starting an activity that is no longer registered fails.
        shadowApp.checkActivities(true);
        MarketActivity activity = openUnanswered(
                browser, ignored -> packages.removeActivity(browser.activity)).get();
        assertTab(started(activity), null, false);
    }

    @Test
    public void showsRetryAndUnbindsWhenNoBrowserCanStart() throws InterruptedException {
        StubBrowser browser = StubBrowser.install("a.tabs", true);
        shadowApp.checkActivities(true);
        ActivityController<MarketActivity> controller = openUnanswered(
                browser, ignored -> packages.removeActivity(browser.activity));
        assertNull(started(controller.get()));
        assertEquals(NO_BROWSER + "\n홈 다시 열기\n", Device.screenText(controller.get()));
        // The connection has already been unbound once the retry screen is shown.
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        controller.pause().stop().destroy();
        // Destroying the activity afterwards does not unbind that connection a second time.
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void startsAnOutcomeThatArrivesWhilePausedOnResume() throws InterruptedException {
        StubBrowser browser = StubBrowser.install("example.browser", true);
        ActivityController<MarketActivity> controller;
        synchronized (browser) {
            // The monitor is held through setup and pause, so the session outcome can only arrive
            // once the activity is paused.
            controller = Robolectric.buildActivity(MarketActivity.class).setup().pause();
        }
        Device.settle();
        assertNull(started(controller.get()));
        // The outcome that arrived while paused is started only on resume.
        controller.resume().postResume();
        assertTab(started(controller.get()), "example.browser", true);
    }

    @Test
    public void unbindsTheBoundConnectionOnDestroy() throws InterruptedException {
        StubBrowser.install("example.browser", true);
        ActivityController<MarketActivity> controller = Device.open();
        // Takes a copy before destroy, so the later comparison is against the connections that
        // were bound at open.
        List<ServiceConnection> bound = List.copyOf(shadowApp.getBoundServiceConnections());
        assertEquals(1, bound.size());
        controller.pause().stop().destroy();
        assertEquals(bound, shadowApp.getUnboundServiceConnections());
    }
}
