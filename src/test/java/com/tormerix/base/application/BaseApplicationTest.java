/*
 * Boots BaseApplication on a hand-built asset set to check which parts its onCreate starts
 * according to config.xml. boot zips database.xml from the real assets, plus an optional
 * config.xml, into a temporary APK and builds an AssetManager from it. It then attaches a context
 * that serves those assets and calls onCreate. The ServiceManager and DataBaseManager singletons
 * are cleared by reflection when the test object is built. restore puts them back, together with
 * the default uncaught-exception handler, so each boot starts with no instances and leaves the
 * earlier state as it found it.
 */
package com.tormerix.base.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import com.tormerix.database.DataBaseManager;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.exception.CrashHandler;
import com.tormerix.services.ServiceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The application's boot as config.xml's flags say. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured before the boot can replace it with a CrashHandler, so that restore can reinstall
     * it.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * JUnit builds a new test object for each test, so these initialisers clear both singletons
     * every time and keep the previous values for restore.
     */
    private final Object serviceManager = swap(ServiceManager.class, "instence", null);
    private final Object dataBaseManager = swap(DataBaseManager.class, "instance", null);

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        swap(ServiceManager.class, "instence", serviceManager);
        swap(DataBaseManager.class, "instance", dataBaseManager);
    }

    /**
     * Sets a static field by reflection and returns its former value; any reflection failure
     * becomes an AssertionError, which fails the test.
     */
    private static Object swap(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            field.set(null, value);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Boots a new BaseApplication whose assets are database.xml and, unless null, this config.xml. */
    private void boot(String config) throws Exception {
        // The entries carry the assets/ prefix so the AssetManager serves them under their bare
        // names.
        File apk = tmp.newFile("assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
                InputStream database = app.getAssets().open("database.xml")) {
            zip.putNextEntry(new ZipEntry("assets/database.xml"));
            database.transferTo(zip);
            if (config != null) {
                zip.putNextEntry(new ZipEntry("assets/config.xml"));
                zip.write(config.getBytes("UTF-8"));
            }
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // getApplicationContext returns the wrapper itself, so code that asks for the application
        // context still reads the zipped assets.
        Context base = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        BaseApplication boot = new BaseApplication();
        // attachBaseContext is protected on ContextWrapper, so it is reached by reflection. It
        // runs before onCreate so the application has its base context when it boots.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(boot, base);
        boot.onCreate();
    }

    private static Object database() {
        // Reads the singleton by swapping in null and putting the old value straight back, then
        // reaches its private db field. A null result means no manager was created.
        Object db = swap(DataBaseManager.class, "instance", null);
        swap(DataBaseManager.class, "instance", db);
        if (db == null) {
            return null;
        }
        try {
            Field field = DataBaseManager.class.getDeclaredField("db");
            field.setAccessible(true);
            return field.get(db);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void withoutConfigXmlEverythingIsInitialised() throws Exception {
        boot(null);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // Without config.xml every part starts: the crash handler is installed, the database is
        // opened and the service manager is built.
        assertNotNull(database());
        assertNotNull(ServiceManager.getInstence().getPboc());
    }

    @Test
    public void flagsAtZeroLeaveTheirPartOut() throws Exception {
        // With debug at 1 and both init flags at 0: no CrashHandler is installed, no database
        // manager exists, and the service manager refuses with AidlServiceException.
        boot("<config><debug>1</debug><initDataBase>0</initDataBase><initServiceManager>0</initServiceManager></config>");
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertNull(database());
        try {
            ServiceManager.getInstence().getPboc();
            fail("ServiceManager initialised with initServiceManager 0");
        } catch (AidlServiceException expected) {
        }
    }
}
