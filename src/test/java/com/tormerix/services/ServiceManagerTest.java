/*
 * Checks when ServiceManager hands out its device binders. An instance built by reflection refuses
 * them until init creates them and records SDK_VERSION. The shared instance refuses the PBOC and
 * PIN pad binders while Property's nopci flag is set. Refusal is checked through refused, which
 * passes only if the getter throws AidlServiceException.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.define.Property;
import com.tormerix.exception.AidlServiceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private interface Getter {
        Object get() throws Exception;
    }

    /**
     * Any other exception escapes the catch and errors the test; a getter that returns normally,
     * even with null, reaches fail.
     */
    private static void refused(Getter getter) throws Exception {
        try {
            getter.get();
            fail("handed out before init / on a nopci device");
        } catch (AidlServiceException expected) {
        }
    }

    /** A ServiceManager nobody has initialised (the application's own is, at boot). */
    private static ServiceManager fresh() throws Exception {
        // The declared no-argument constructor is made accessible and called directly, so each
        // call gives a new object separate from the one getInstence returns.
        Constructor<ServiceManager> c = ServiceManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void initBuildsEveryBinderAndFillsTheVersions() throws Exception {
        ServiceManager sm = fresh();
        refused(sm::getPboc);
        refused(sm::getPrinter);
        refused(sm::getScan);

        sm.init(app);
        assertEquals(PosAccessoryManager.getDefault().getVersion(5), sm.SDK_VERSION);
        assertTrue(sm.SDK_VERSION.length() > 0);
        for (Getter getter : new Getter[] {sm::getBeeper, sm::getDeviceinfo, sm::getLed, sm::getPboc, sm::getPinpad,
                sm::getPrinter, sm::getScan, sm::getGPS, sm::getSerialPort, sm::getBattery}) {
            assertNotNull(getter.get());
        }
    }

    @Test
    public void noPciDeviceHasNoPbocOrPinpad() throws Exception {
        ServiceManager sm = ServiceManager.getInstence();
        Property.getInstance().nopci = true;
        try {
            refused(sm::getPboc);
            refused(sm::getPinpad);
            assertNotNull(sm.getPrinter());
        } finally {
            // Property is one shared instance, so the flag is reset in finally; left set, it would
            // make later tests on the shared ServiceManager see a nopci device.
            Property.getInstance().nopci = false;
        }
    }
}
