// Stand-in for the Custom Tabs session callback interface (androidx.browser is not served here):
// only the methods that MarketActivity's callback overrides.
package android.support.customtabs;

import android.net.Uri;
import android.os.Bundle;

interface ICustomTabsCallback {
    void extraCallback(String callbackName, in Bundle args);
    Bundle extraCallbackWithResult(String callbackName, in Bundle args);
    void onActivityLayout(int visibleTop, int left, int top, int right, int bottom, in Bundle extras);
    void onActivityResized(int height, int width, in Bundle extras);
    void onMessageChannelReady(in Bundle extras);
    void onMinimized(in Bundle extras);
    void onNavigationEvent(int navigationEvent, in Bundle extras);
    void onPostMessage(String message, in Bundle extras);
    void onRelationshipValidationResult(int relation, in Uri origin, boolean matched, in Bundle extras);
    void onUnminimized(in Bundle extras);
    void onWarmupCompleted(in Bundle extras);
}
