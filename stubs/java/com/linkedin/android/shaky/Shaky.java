// Stand-in for LinkedIn's Shaky library (com.linkedin.android.shaky.Shaky): listens to the
// accelerometer while an activity is resumed; on a shake (and while the delegate is enabled) it takes
// a screenshot, asks the user for a message, lets the delegate collect data on a background thread
// and then calls the delegate's submit on the main thread.
package com.linkedin.android.shaky;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

public class Shaky implements Application.ActivityLifecycleCallbacks, SensorEventListener {
    private static final String TAG = "Shaky";
    /** Acceleration (m/s^2) above which a sample counts as a jolt: the library's medium sensitivity. */
    private static final float THRESHOLD = 23f;
    private static final long WINDOW_MS = 500;
    private static final int MIN_SAMPLES = 4;

    private final ShakeDelegate delegate;
    private final ArrayDeque<long[]> samples = new ArrayDeque<>(); // {uptime ms, 1 if a jolt}
    private Activity activity;
    private SensorManager sensorManager;
    private AlertDialog dialog;

    private Shaky(ShakeDelegate delegate) {
        this.delegate = delegate;
    }

    public static Shaky with(Application application, ShakeDelegate delegate) {
        Shaky shaky = new Shaky(delegate);
        application.registerActivityLifecycleCallbacks(shaky);
        return shaky;
    }

    @Override
    public void onActivityResumed(Activity resumed) {
        stopListening();
        activity = resumed;
        SensorManager manager = (SensorManager) resumed.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null && manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
            sensorManager = manager;
        }
    }

    @Override
    public void onActivityPaused(Activity paused) {
        if (paused == activity) {
            stopListening();
            activity = null;
        }
    }

    private void stopListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        samples.clear();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        long now = SystemClock.uptimeMillis();
        samples.addLast(new long[]{now, x * x + y * y + z * z > THRESHOLD * THRESHOLD ? 1 : 0});
        while (now - samples.peekFirst()[0] > WINDOW_MS) {
            samples.removeFirst();
        }
        int jolts = 0;
        for (long[] sample : samples) {
            jolts += (int) sample[1];
        }
        // A shake: at least 3/4 of the samples in the window are jolts.
        if (samples.size() >= MIN_SAMPLES && jolts * 4 >= samples.size() * 3) {
            samples.clear();
            onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * This stub only shows a dialog with a text box for a typed message and then hands the report
     * straight to the delegate, unlike Shaky, which opens its own feedback screen where the user
     * can also mark up the screenshot before sending.
     */
    private void onShake() {
        final Activity current = activity;
        if (current == null || dialog != null || !delegate.isEnabled()) {
            return;
        }
        final Result result = new Result();
        result.setTitle("Bug report from " + current.getClass().getSimpleName());
        takeScreenshot(current, result);
        final EditText message = new EditText(current);
        message.setHint("What happened?");
        dialog = new AlertDialog.Builder(current)
                .setTitle("Send feedback?")
                .setView(message)
                .setPositiveButton("Send", (d, which) -> {
                    result.setMessage(message.getText().toString());
                    collectAndSubmit(current, result);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> dialog = null)
                .show();
    }

    private void takeScreenshot(Activity current, Result result) {
        View root = current.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(current.getCacheDir(), "shaky_screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            result.getAttachments().add(Uri.fromFile(file));
        } catch (IOException e) {
            Log.w(TAG, "Unable to save the screenshot", e);
        }
    }

    private void collectAndSubmit(final Activity current, final Result result) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            delegate.collectData(current, result);
            main.post(() -> delegate.submit(current, result));
        }, "shaky-collect").start();
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
    }
}
