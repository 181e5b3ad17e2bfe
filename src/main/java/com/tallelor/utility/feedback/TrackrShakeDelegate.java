/*
 * Builds and sends a feedback report for the shaky ShakeDelegate flow. collectData writes device
 * details, bonded Bluetooth devices, provider and preference tables and this process's logcat
 * lines into one text file. It then zips that file with AES-256 encryption, using a password
 * returned by a native method, and adds the zip's FileProvider URI to the Result. submit later
 * turns the Result's title, message and attachments into a send intent addressed to the stored
 * recipients. The native library is loaded in the static initializer, which must happen before
 * invokeZipStringFromJni can be called.
 */
package com.tallelor.utility.feedback;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.jaredrummler.android.device.DeviceName;
import com.linkedin.android.shaky.Result;
import com.linkedin.android.shaky.ShakeDelegate;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.prefs.Preferences;
import com.tallelor.itemtracker.provider.PhContract;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.utility.security.SecurityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class TrackrShakeDelegate extends ShakeDelegate {

    private final static String TAG = "TrackrShakeDelegate";
    public static final String debugEmailAddress = "bugreports@vendor.example";
    /**
     * This process's id as a decimal string, computed once, used by getDeviceLog as a substring
     * filter on logcat lines.
     */
    private static final String processId;
    private String[] to;
    /**
     * Starts false, so isEnabled reports false until setIsEnabled(true) is called.
     */
    private boolean isEnabled = false;
    static {
        // Must run before any call to the native method; if the library cannot be loaded, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
        processId = Integer.toString(android.os.Process.myPid());
    }

    private TrackrShakeDelegate(String[] to) {
        this.to = to;
    }

    public TrackrShakeDelegate(String to) {
        // Wraps the single recipient in the array form that createEmailIntent puts in EXTRA_EMAIL.
        this(new String[]{to});
    }

    @Override
    public final void submit(Activity context, Result result) {
        // The attachments read here include the zip URI that collectData added to the same Result,
        // if zipping succeeded.
        context.startActivity(onSubmit(result));
    }

    @Override
    public void collectData(Activity context, Result result) {
        // The base collection runs first; this method then appends its own zip to the same
        // Result's attachment list.
        super.collectData(context, result);

        String deviceInfo = getDeviceInfo();
        String bluetoothInfo = getBluetoothInfo();
        String dbTables = getDatabaseTables();
        String deviceLog = getDeviceLog();

        // Sections appear in a fixed order; if reading logcat fails, getDeviceLog returns null and
        // the concatenation writes the text "null" in its place.
        String debugData = "Debug Report: " + System.lineSeparator() +
                        deviceInfo + System.lineSeparator() + System.lineSeparator() +
                        "Bluetooth Info: " + System.lineSeparator() +
                        bluetoothInfo + System.lineSeparator() +
                        "Database Tables: " + System.lineSeparator() +
                        dbTables + System.lineSeparator() +
                        "Logcat: " + System.lineSeparator() +
                        deviceLog;

        // The name is fixed, and FileOutputStream without append truncates the file, so each
        // collection replaces the previous text.
        File dataFile = new File(context.getFilesDir().getPath(), "collectedData.txt");
        // The same File comes back even when writing failed, so the zip step adds whatever is on
        // disk.
        dataFile = writeStringToFile(dataFile, debugData);

        try {
            String zippedPath = context.getFilesDir().getPath() + "/debugData.zip";
            ZipFile zipFile = new ZipFile(zippedPath);
            ArrayList filesToAdd = new ArrayList();
            filesToAdd.add(dataFile);

            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            // The native method returns hex text, which SecurityUtils converts to the password
            // string before it is set.
            parameters.setPassword(SecurityUtils.INSTANCE.convertHexToString(invokeZipStringFromJni()));

            zipFile.addFiles(filesToAdd, parameters);

            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider"; getUriForFile throws IllegalArgumentException for a file outside
            // that provider's configured paths.
            result.getAttachments().add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    zipFile.getFile()));
        } catch (ZipException e) {
            // On failure no zip is attached, but the report can still be submitted without it.
            Log.w(TAG, "Unable to zip collected data", e);
        }
    }

    private Intent onSubmit(Result result) {
        return createEmailIntent(to, result.getTitle(), result.getMessage(), result.getAttachments());
    }

    private Intent createEmailIntent(String[] to, String subject, String message, ArrayList<Uri> attachments) {
        Intent emailIntent = new Intent();
        // NEW_TASK allows the intent to start outside the caller's task. The mail app may read the
        // attached content URIs.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        // A null list adds no stream; exactly one URI stays ACTION_SEND with a single
        // EXTRA_STREAM; zero or two or more switch to ACTION_SEND_MULTIPLE with the list, so an
        // empty list still sends an empty EXTRA_STREAM list.
        if (attachments != null) {
            if (attachments.size() == 1) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
            } else {
                emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }
        }

        return emailIntent;
    }

    /**
     * getBytes uses the platform default charset. An IOException is logged only by its cause, and
     * the stream is closed in finally even after a failed write.
     */
    private File writeStringToFile(File dataFile, String data) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(dataFile);
            stream.write(data.getBytes());
        } catch (IOException e) {
            Log.d(TAG, "Failed to open FileOutputStream. " + e.getCause());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.d(TAG, "Failed to close stream. " + e.getCause());
                }
            }
        }

        return dataFile;
    }

    private String getDeviceInfo() {
        String userName;
        // getCurrentUser is called a second time here after the null check; with no current user
        // the name is "Anonymous".
        if (TrackrUser.getCurrentUser(TrackrApp.getAppContext()) != null)
            userName = TrackrUser.getCurrentUser(TrackrApp.getAppContext()).getName();
        else
            userName = "Anonymous";
        String timeStamp = getTimestampForDate(new Date(System.currentTimeMillis()));
        int androidVersion = Build.VERSION.SDK_INT;
        String deviceName = DeviceName.getDeviceName();
        String displayMetrics = TrackrApp.getAppContext().getResources().getDisplayMetrics().toString();

        // The version code and name are fixed literals in this text and are not read from the
        // installed package.
        return "User: " + userName +
                System.lineSeparator() + "Timestamp: " + timeStamp +
                System.lineSeparator() + "Device Name: " + deviceName +
                System.lineSeparator() + "Android Version: " + androidVersion +
                System.lineSeparator() + "Version Code: 41000000" +
                System.lineSeparator() + "Version Name: 4.1.0" +
                System.lineSeparator() + "Display Metrics: " + displayMetrics;
    }

    private String getDatabaseTables() {
        String itemTableContents = PhProvider.getTableContents(TrackrApp.getAppContext(), PhContract.Item.CONTENT_URI);

        String trackrTableContents = PhProvider.getTableContents(TrackrApp.getAppContext(), PhContract.Tracker.CONTENT_URI);

        // A Preferences instance is built with this authority and a name formed from the package
        // name plus ".prefs", and its contents are dumped alongside the two provider tables.
        Preferences preferencesTable = new Preferences(TrackrApp.getAppContext(), "com.tallelor.itemtrackr.provider.prefs", TrackrApp.getAppContext().getPackageName() + ".prefs");
        String preferencesTableContents = preferencesTable.getTableContents(TrackrApp.getAppContext());

        return "Preferences: " + System.lineSeparator() +
                preferencesTableContents + System.lineSeparator() + System.lineSeparator() +
                "Items: " + System.lineSeparator() +
                itemTableContents + System.lineSeparator() + System.lineSeparator() +
                "Trackrs: " + System.lineSeparator() +
                trackrTableContents;
    }

    private String getDeviceLog() {
        Process process = null;
        BufferedReader reader = null;
        try {
            // "-d" makes logcat dump its buffer and exit, so readLine reaches end of stream
            // instead of blocking.
            String[] command = new String[]{"logcat", "-d", "threadtime"};
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose text contains the pid string are kept; this is a plain
                // substring match on the whole line.
                if (line.contains(processId)) {
                    // ignore some excessively verbose lines
                    if (line.contains("/art")
                            || line.contains("zygote64")
                            || line.contains("chatty")
                            || line.contains("non-JNI")) {
                        continue;
                    }

                    log.append(line).append(System.lineSeparator());
                }
            }

            return log.append(System.lineSeparator()).toString();
        } catch (IOException e) {
            Log.d(TAG, "Failed to read device log. " + e.getCause());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.d(TAG, "Failed to close reader. " + e.getCause());
                }
            }
            // Destroyed in finally so the logcat child process does not outlive this call, whether
            // reading succeeded or not.
            if (process != null) {
                process.destroy();
            }
        }

        // Reached only after an IOException.
        return null;
    }

    private String getBluetoothInfo() {
        StringBuilder btInfo = new StringBuilder();
        btInfo.append("Bonded Devices: ").append(System.lineSeparator());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no default adapter, the result holds only the header line.
        if (adapter != null) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            List<String> devices = new ArrayList<String>();
            for (BluetoothDevice device: bondedDevices) {
                String deviceInfo = "\n" + device.getName() +
                        " - " + device.getAddress() +
                        " " + device.getType();
                devices.add(deviceInfo);
            }

            // List.toString wraps the entries in brackets and separates them with commas, and each
            // entry begins with a newline, giving for example "[\nname - address type, \nname -
            // address type]".
            btInfo.append(devices.toString());
        }

        return btInfo.append(System.lineSeparator()).toString();
    }

    public static String getTimestampForDate(Date date) {
        // Gives year-month-day, a literal T, the 24-hour time, then the zone name; the formatter
        // is set to UTC, so the zone shown is always UTC, while the default locale can still
        // affect the digits.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean enabled) {
        // Sets the value that isEnabled returns.
        isEnabled = enabled;
    }

    /**
     * Provided by the library loaded in the static block; only collectData calls it, to get the
     * zip password in hex form.
     */
    private static native String invokeZipStringFromJni();
}
