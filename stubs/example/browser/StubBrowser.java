/*
 * Stand-in for the user's browser, for runs under Robolectric, where no browser is installed.
 * install() lists its activity for https links in the package manager and, when it offers Custom
 * Tabs, its Custom Tabs service too, and hands its binder to whoever binds that service. The
 * service warms up and keeps the callback of the session that it is asked for; the other calls
 * keep the interface's defaults. Its calls are synchronized, as binder calls come on other
 * threads than the caller's.
 */
package example.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class StubBrowser extends ICustomTabsService.Default {
    public static final String SERVICE_ACTION =
            "android.support.customtabs.action.CustomTabsService";

    public final ComponentName activity;
    public boolean warmedUp;
    public ICustomTabsCallback session;
    private final Binder binder = new Binder();

    private StubBrowser(String packageName) {
        activity = new ComponentName(packageName, packageName + ".BrowserActivity");
        binder.attachInterface(this, DESCRIPTOR);
    }

    public static StubBrowser install(String packageName, boolean customTabs) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        StubBrowser browser = new StubBrowser(packageName);
        packages.addActivityIfNotPresent(browser.activity);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        packages.addIntentFilterForActivity(browser.activity, links);
        if (customTabs) {
            ComponentName service = new ComponentName(packageName, packageName + ".TabsService");
            packages.addServiceIfNotPresent(service);
            packages.addIntentFilterForService(service, new IntentFilter(SERVICE_ACTION));
            // Unbinding calls no onServiceDisconnected, as on Android.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(SERVICE_ACTION).setPackage(packageName), service, browser.binder);
        }
        return browser;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public synchronized boolean warmup(long flags) {
        warmedUp = true;
        return true;
    }

    @Override
    public synchronized boolean newSession(ICustomTabsCallback callback) {
        session = callback;
        return callback != null;
    }
}
