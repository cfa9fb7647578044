/*
 * Calls BaseService's argument checks directly. rejects runs a check that must throw an
 * AidlServiceException whose message starts with the argument's name, and it fails the test if the
 * check passes. Calls that should pass are made bare, so any exception from them fails the test.
 * The SDK version test changes SDK_VERSION on the ServiceManager singleton and restores it in
 * finally.
 */
package com.tormerix.base.application;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tormerix.define.GlobalDef;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The argument checks every binder entry point runs before it reaches the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {

    private interface Check {
        void run() throws Exception;
    }

    private final BaseService service = new BaseService();

    /**
     * Either way of going wrong fails: a missing exception fails the test, and an exception whose
     * message starts with another name fails the assertion.
     */
    private static void rejects(String name, Check check) throws Exception {
        try {
            check.run();
            fail("accepted a value that breaks the rule for " + name);
        } catch (AidlServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(name));
        }
    }

    @Test
    public void nullIsRejectedNamingTheArgument() throws Exception {
        // An empty string is not null, so it passes.
        service.validateNull("", "keyValue");
        rejects("keyValue", () -> service.validateNull(null, "keyValue"));
    }

    @Test
    public void boundsAreInclusive() throws Exception {
        // A value equal to the limit passes, and one step past it fails on either side: 1 and 60
        // pass for limits 1 and 60, while 0 and 61 fail. The long overload behaves the same way
        // with 0 and -1.
        service.validateMinNumber(1, "area", 1);
        service.validateMaxNumber(60, "area", 60);
        service.validateMinNumber(0L, "timeout", 0);
        rejects("area", () -> service.validateMinNumber(0, "area", 1));
        rejects("area", () -> service.validateMaxNumber(61, "area", 60));
        rejects("timeout", () -> service.validateMinNumber(-1L, "timeout", 0));
    }

    @Test
    public void includeAndEqualAcceptOnlyTheGivenValues() throws Exception {
        // LoadKey(0, 0, 2, 62, ...) loads a TMK in the clear: source key type 0 must pass.
        service.validateInclude(0, "srcKeyType", GlobalDef.keyTypes);
        // The allowed values are given as varargs; 2 is among 0, 1 and 2, and 3 is not.
        service.validateInclude(2, "print align", 0, 1, 2);
        rejects("print align", () -> service.validateInclude(3, "print align", 0, 1, 2));
        service.validateEqual(32, "key.length()", 32);
        rejects("key.length()", () -> service.validateEqual(31, "key.length()", 32));
    }

    @Test
    public void sdkVersionMustBeNewerThanTheRequiredOne() throws Exception {
        ServiceManager manager = ServiceManager.getInstence();
        String saved = manager.SDK_VERSION;
        try {
            manager.SDK_VERSION = "2.1.30_20180101";
            // 2.1.30_20180101 is newer than the required 2.1.26_20170608 and passes.
            // 2.1.20_20170101 is older and throws with the required version in its message.
            service.validateSdkVersion("2.1.26_20170608");
            manager.SDK_VERSION = "2.1.20_20170101";
            try {
                service.validateSdkVersion("2.1.26_20170608");
                fail("an older SDK passed the version check");
            } catch (Exception expected) {
                assertTrue(expected.getMessage().contains("2.1.26_20170608"));
            }
        } finally {
            manager.SDK_VERSION = saved;
        }
    }
}
