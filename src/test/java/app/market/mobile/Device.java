package app.market.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The device around MarketActivity under Robolectric: its network, threads and screen. */
final class Device {
    private Device() {
    }

    /** Gives the active network internet access, or takes it away. */
    static void internet(boolean on) {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    /** Launches MarketActivity as Android does and lets what it starts settle. */
    static ActivityController<MarketActivity> open() throws InterruptedException {
        ActivityController<MarketActivity> controller =
                Robolectric.buildActivity(MarketActivity.class).setup();
        settle();
        return controller;
    }

    /** Connects what was bound, waits for the session worker, then runs what it posted. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("market-tab-session")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The layout that the activity shows, such as its retry screen. */
    static ViewGroup screen(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The text of each view on that screen, a line each. */
    static String screenText(Activity activity) {
        ViewGroup layout = screen(activity);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            text.append(((TextView) layout.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }
}
