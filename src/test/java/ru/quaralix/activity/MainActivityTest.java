package ru.quaralix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.quaralix.HostLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startTellsTheHostStoragePathAndActivityState() throws Exception {
        HostLog host = new HostLog();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication(), controller.get().getApplication());
        controller.pause();

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals("sendSdCardPath(" + path + ")", host.lines().get(0));
        assertTrue(host.lines().contains("activityResumedState()"));
        assertEquals("activityPausedState()", host.lines().get(host.lines().size() - 1));
    }
}
