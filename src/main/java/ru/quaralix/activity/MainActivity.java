package ru.quaralix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

/**
 * The app's launcher. It tells the Qt side where external storage is and when the activity is
 * resumed or paused.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivityJavaNatives.sendSdCardPath(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivityJavaNatives.activityResumedState();
    }

    @Override
    protected void onPause() {
        MainActivityJavaNatives.activityPausedState();
        super.onPause();
    }
}
