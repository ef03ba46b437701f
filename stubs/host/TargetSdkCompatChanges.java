// Host setting, as Android gives it: the compat framework enables MediaProjection's change "a
// capture needs a registered callback" (269849258) only for apps that target SDK 34 or later;
// Robolectric enables it for every app. The app targets SDK 28, so on a device it captures the
// screen without registering a callback.
package host;

import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

@Implements(value = Compatibility.class, isInAndroidSdk = false, minSdk = 30)
public class TargetSdkCompatChanges extends ShadowCompatibility {
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == MEDIA_PROJECTION_REQUIRES_CALLBACK) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
