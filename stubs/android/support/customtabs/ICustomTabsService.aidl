// Stand-in for the browser's Custom Tabs service interface (androidx.browser is not served here):
// only the calls that MarketActivity makes.
package android.support.customtabs;

import android.support.customtabs.ICustomTabsCallback;

interface ICustomTabsService {
    boolean warmup(long flags);
    boolean newSession(ICustomTabsCallback callback);
}
