/*
 * Opens the app's home address in a browser tab and closes itself once that tab returns. On resume
 * it checks for a network with internet access, picks a browser package that offers a Custom Tabs
 * service, and binds to it. On a worker thread it then warms the service up and asks it for a
 * session, posting the result back to the main thread. The first outcome to arrive (a session, a
 * disconnect, a bind failure or the 1.5 s timeout) marks the launch ready, and the tab starts only
 * while the activity is resumed. Failures show a retry screen that restarts the same flow.
 */
package app.market.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class MarketActivity extends Activity {
    private static final String SERVICE_ACTION =
            "android.support.customtabs.action.CustomTabsService";
    private static final String SESSION_EXTRA =
            "android.support.customtabs.extra.SESSION";
    private static final String TRUSTED_EXTRA =
            "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";
    /**
     * Request code checked in onActivityResult, so only the returning tab finishes this activity.
     */
    private static final int SITE_REQUEST = 47;
    private static final int SURFACE = Color.rgb(7, 16, 29);
    private static final int TEXT = Color.rgb(237, 244, 255);

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Launches without a session. It is posted with a delay when binding succeeds and removed by
     * browserReady or releaseService once any outcome arrives.
     */
    private final Runnable fallback = () -> browserReady(null);
    /**
     * Identifies the current binding attempt; callbacks compare themselves against it so that late
     * calls from an earlier or released connection are ignored.
     */
    private ServiceConnection connection;
    private IBinder session;
    private Uri home;
    private String browser;
    /**
     * True once an outcome is known but the tab has not been started yet, which covers the case
     * where the outcome arrives while paused.
     */
    private boolean ready;
    private boolean resumed;
    /**
     * Keeps onPostResume from restarting begin on every resume; after a failure only the retry
     * button calls begin again.
     */
    private boolean attempted;
    /**
     * Saved in onSaveInstanceState, so a recreated activity does not open a second tab over the
     * one already showing.
     */
    private boolean siteOpen;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The string is looked up by name at run time; if it is absent the id is 0 and getString
        // throws.
        int id = getResources().getIdentifier("home_url", "string", getPackageName());
        home = Uri.parse(getString(id));
        siteOpen = saved != null && saved.getBoolean("siteOpen");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        // An outcome that arrived while paused is launched here, on the next resume.
        if (ready) launchSite();
        else if (!siteOpen && !attempted) begin();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    private void begin() {
        attempted = true;
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities caps =
                active == null ? null : manager.getNetworkCapabilities(active);
        // With no active network or no internet capability, the retry screen is shown and no
        // browser is bound.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            showRetry("인터넷 연결을 확인해 주세요.");
            return;
        }
        browser = selectTabProvider();
        // No suitable Custom Tabs browser was found, so a plain VIEW intent is launched at once.
        if (browser == null) {
            browserReady(null);
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Ignores a connection that has been replaced, or that connects after the launch
                // is already decided.
                if (connection != this || siteOpen || ready) return;
                ICustomTabsService tabs = ICustomTabsService.Stub.asInterface(service);
                ICustomTabsCallback callback = new TabCallback();
                ServiceConnection current = this;
                // warmup and newSession are cross-process binder calls, so they run off the main
                // thread; any failure leaves the session null.
                new Thread(() -> {
                    IBinder created = null;
                    try {
                        tabs.warmup(0);
                        // The session token is the callback's own binder, sent later as the
                        // SESSION extra.
                        if (tabs.newSession(callback)) created = callback.asBinder();
                    } catch (RemoteException | RuntimeException ignored) {
                    }
                    IBinder result = created;
                    // Checked again on the main thread, because the connection may have been
                    // released or replaced while the worker ran.
                    main.post(() -> {
                        if (connection == current && !ready && !siteOpen) {
                            browserReady(result);
                        }
                    });
                }, "market-tab-session").start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (connection == this && !siteOpen && !ready) browserReady(null);
            }
        };
        boolean bound = false;
        try {
            bound =
                    bindService(
                            new Intent(SERVICE_ACTION).setPackage(browser),
                            connection,
                            BIND_AUTO_CREATE);
        } catch (SecurityException ignored) {
        }
        // Launch without a session if the browser doesn't answer in time.
        if (bound) main.postDelayed(fallback, 1500);
        else {
            // Cleared so that releaseService never unbinds a connection that was not bound.
            connection = null;
            browserReady(null);
        }
    }

    /**
     * Returns the default handler's package only if it offers the service. For example, if default
     * browser A lacks the service, null is returned even when browser B has it, so the user's
     * default still opens the page. With no matching default, the first capable browser in query
     * order is used.
     */
    private String selectTabProvider() {
        PackageManager packages = getPackageManager();
        Intent webIntent =
                new Intent(Intent.ACTION_VIEW, home).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo defaultResolve =
                packages.resolveActivity(webIntent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> browsers =
                packages.queryIntentActivities(webIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String preferred =
                defaultResolve == null || defaultResolve.activityInfo == null
                        ? null
                        : defaultResolve.activityInfo.packageName;
        String alternate = null;
        for (ResolveInfo resolve : browsers) {
            if (resolve.activityInfo == null) continue;
            String candidate = resolve.activityInfo.packageName;
            boolean customTabs =
                    packages.resolveService(new Intent(SERVICE_ACTION).setPackage(candidate), 0)
                            != null;
            if (candidate.equals(preferred)) return customTabs ? candidate : null;
            if (customTabs && alternate == null) alternate = candidate;
        }
        return alternate;
    }

    private void browserReady(IBinder created) {
        // These guards make repeat calls harmless: only the first outcome per attempt sets session
        // and ready.
        if (isFinishing() || isDestroyed() || ready || siteOpen) return;
        main.removeCallbacks(fallback);
        session = created;
        ready = true;
        // When paused, launch waits for onPostResume.
        if (resumed) launchSite();
    }

    private void launchSite() {
        if (isFinishing() || !ready || siteOpen) return;
        // Both flags flip before starting the tab so that a re-entry through onPostResume cannot
        // launch twice.
        ready = false;
        siteOpen = true;
        Intent intent =
                new Intent(Intent.ACTION_VIEW, home).addCategory(Intent.CATEGORY_BROWSABLE);
        if (browser != null) {
            intent.setPackage(browser);
            Bundle bundle = new Bundle();
            // The key is added even when session is null, since the SESSION extra is what makes
            // the browser open the intent as a Custom Tab.
            bundle.putBinder(SESSION_EXTRA, session);
            intent.putExtras(bundle);
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", SURFACE);
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 1);
            if (session != null) {
                // A trusted web activity is requested only when a real session exists.
                intent.putExtra(TRUSTED_EXTRA, true);
            }
        }
        try {
            startActivityForResult(intent, SITE_REQUEST);
        } catch (ActivityNotFoundException | SecurityException e) {
            // First failure with a chosen browser: it falls back once to a package-free plain
            // intent through browserReady.
            if (browser != null) {
                browser = null;
                siteOpen = false;
                browserReady(null);
                return;
            }
            siteOpen = false;
            // Both the package-specific and the plain intent failed, so the binding is dropped
            // before the message is shown.
            releaseService();
            showRetry("HTTPS 주소를 열 수 있는 브라우저를 설치하거나 사용 설정해 주세요.");
        }
    }

    private void showRetry(String message) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 28 dp to pixels; at density 2.0 that is 56 px of padding, and the text gets 28
        // px below it.
        int pad = Math.round(28 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(SURFACE);
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextSize(17);
        text.setTextColor(TEXT);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 0, 0, pad / 2);
        layout.addView(text);
        Button retry = new Button(this);
        retry.setText("홈 다시 열기");
        retry.setOnClickListener(
                ignored -> {
                    // Disabled so repeated taps cannot start overlapping attempts; begin either
                    // launches or replaces this layout with a new retry screen.
                    retry.setEnabled(false);
                    begin();
                });
        layout.addView(retry);
        setContentView(layout);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The activity only fronts the tab, so it closes when the tab is dismissed.
        if (request == SITE_REQUEST) finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("siteOpen", siteOpen);
        super.onSaveInstanceState(outState);
    }

    private void releaseService() {
        main.removeCallbacks(fallback);
        ServiceConnection current = connection;
        if (current != null) {
            // The connection was bound in begin and is unbound here exactly once, because the
            // field is then cleared.
            unbindService(current);
            connection = null;
        }
        session = null;
    }

    @Override
    protected void onDestroy() {
        releaseService();
        super.onDestroy();
    }

    /**
     * Every callback from the browser is ignored; this class exists only so the session has a
     * binder identity.
     */
    private static final class TabCallback extends ICustomTabsCallback.Stub {
        @Override
        public void extraCallback(String callbackName, Bundle args) {
        }

        @Override
        public Bundle extraCallbackWithResult(String callbackName, Bundle args) {
            return null;
        }

        @Override
        public void onActivityLayout(
                int left,
                int top,
                int right,
                int bottom,
                int state,
                Bundle extras) {
        }

        @Override
        public void onActivityResized(int height, int width, Bundle extras) {
        }

        @Override
        public void onMessageChannelReady(Bundle extras) {
        }

        @Override
        public void onMinimized(Bundle extras) {
        }

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
        }

        @Override
        public void onPostMessage(String message, Bundle extras) {
        }

        @Override
        public void onRelationshipValidationResult(
                int relation,
                Uri origin,
                boolean matched,
                Bundle extras) {
        }

        @Override
        public void onUnminimized(Bundle extras) {
        }

        @Override
        public void onWarmupCompleted(Bundle extras) {
        }
    }
}
