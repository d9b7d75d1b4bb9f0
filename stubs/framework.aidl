// The framework parcelables that the Custom Tabs stand-ins use, declared to aidl.
parcelable android.os.Bundle;
parcelable android.net.Uri;
