/*
 * Part of the terminal stand-in: registered as a Robolectric ShadowProvider
 * (src/test/resources/META-INF/services) only so that Robolectric resets the terminal - cards,
 * keys, PIN, LEDs, logs - between tests, as it resets its own shadows. It provides no shadows.
 */
package terminal;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class TerminalReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        Terminal.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        // Empty, so Robolectric instruments no packages for this provider.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
