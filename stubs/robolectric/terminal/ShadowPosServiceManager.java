/*
 * Stand-in for the terminal's service registry: a Robolectric shadow of android.os.ServiceManager
 * (named in src/test/resources/robolectric.properties) that answers the terminal's service names
 * with the in-process services of Terminal; every other name goes to Robolectric's own shadow.
 */
package terminal;

import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
public class ShadowPosServiceManager extends ShadowServiceManager {

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = Terminal.service(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder service = Terminal.service(name);
        return service != null ? service : ShadowServiceManager.checkService(name);
    }
}
