/*
 * A Robolectric shadow that answers GoogleApiAvailability's availability check with the static
 * result. Tests set result, and the resetter puts it back to SUCCESS between tests.
 */
package ai.withchat;

import android.content.Context;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Test-scope stand-in for the device's Play services answer (shadows-playservices does not load with Robolectric 4.18.1). */
@Implements(GoogleApiAvailability.class)
public class ShadowGmsAvailability {
    /**
     * The field is static, so one value serves every caller, and that is why it needs the
     * resetter.
     */
    public static int result = 0; // ConnectionResult.SUCCESS
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) { return result; }
    @Resetter public static void reset() { result = 0; }
}
