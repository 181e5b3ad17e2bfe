/*
 * Adds a debug drawer to an activity with buttons that fake battery data for one tracker. Seven
 * buttons each resolve the tracker's Bluetooth device from its id and broadcast that device with a
 * fixed battery level, so receivers of that action react as if the device had reported it. The
 * other three skip the broadcast and save a fixed level straight onto the stored item. Nothing is
 * attached until build() is called, and each button looks up the device or item again at the
 * moment it is pressed, using the id given at construction.
 */
package com.tallelor.itemtracker.test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.tallelor.common.TrackrApp;
import com.tallelor.trackr.TrackrItem;

import io.jaldenia.debugdrawer.DebugDrawer;
import io.jaldenia.debugdrawer.actions.ActionsModule;
import io.jaldenia.debugdrawer.actions.ButtonAction;

public class BatteryTestTool {

    /**
     * Host activity; the drawer is attached to it in build().
     */
    private Activity activity;
    /**
     * Tracker id shared by every button; it is converted to a Bluetooth address each time a button
     * runs, not once up front.
     */
    private String trackrId;

    public BatteryTestTool(Activity activity, String trackrId) {
        this.activity = activity;
        this.trackrId = trackrId;
    }

    /**
     * Creates the ten actions and hands them, in the order declared here, to one ActionsModule, so
     * the drawer lists the buttons in that order.
     */
    public void build() {
        ButtonAction action = new ButtonAction(
                "BT: Send -1 ",
                () -> {
                    // getRemoteDevice needs a well-formed Bluetooth hardware address, so
                    // convertTrackrIdToAddress must turn the id into that form; the returned
                    // device is only a handle and no connection is made.
                    BluetoothDevice device = BluetoothAdapter
                            .getDefaultAdapter()
                            .getRemoteDevice(TrackrItem.convertTrackrIdToAddress(trackrId));
                    Intent i = new Intent();
                    // Every send button uses this same action and extra key; a receiver registered
                    // for this action reads the level from the extra, here -1.
                    i.setAction("com.tallelor.ble.action.batteryupdate");
                    i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    i.putExtra("com.tallelor.ble.extra.devicebatterylevel", -1);
                    TrackrApp.sendLocalBroadcast(i);
                });

        ButtonAction action1 = new ButtonAction(
                "BT: Send 2", () -> {

            BluetoothDevice device = BluetoothAdapter
                    .getDefaultAdapter()
                    .getRemoteDevice(TrackrItem.convertTrackrIdToAddress(trackrId));
            Intent i = new Intent();
            i.setAction("com.tallelor.ble.action.batteryupdate");
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            // The level sent is the literal in this extra, here 29. The other send buttons differ
            // only in this number: 80, 88, 91, 93 and 100.
            i.putExtra("com.tallelor.ble.extra.devicebatterylevel", 29);
            TrackrApp.sendLocalBroadcast(i);

        });

        ButtonAction action2 = new ButtonAction(
                "BT: Send 24", () -> {

            BluetoothDevice device = BluetoothAdapter
                    .getDefaultAdapter()
                    .getRemoteDevice(TrackrItem.convertTrackrIdToAddress(trackrId));
            Intent i = new Intent();
            i.setAction("com.tallelor.ble.action.batteryupdate");
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            i.putExtra("com.tallelor.ble.extra.devicebatterylevel", 80);
            TrackrApp.sendLocalBroadcast(i);

        });

        ButtonAction action3 = new ButtonAction(
                "BT: Send 41", () -> {

            BluetoothDevice device = BluetoothAdapter
                    .getDefaultAdapter()
                    .getRemoteDevice(TrackrItem.convertTrackrIdToAddress(trackrId));
            Intent i = new Intent();
            i.setAction("com.tallelor.ble.action.batteryupdate");
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            i.putExtra("com.tallelor.ble.extra.devicebatterylevel", 88);
            TrackrApp.sendLocalBroadcast(i);

        });

        ButtonAction action4 = new ButtonAction(
                "BT: Send 48", () -> {

            BluetoothDevice device = BluetoothAdapter
                    .getDefaultAdapter()
                    .getRemoteDevice(TrackrItem.convertTrackrIdToAddress(trackrId));
            Intent i = new Intent();
            i.setAction("com.tallelor.ble.action.batteryupdate");
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            i.putExtra("com.tallelor.ble.extra.devicebatterylevel", 91);
            TrackrApp.sendLocalBroadcast(i);

        });

        ButtonAction action5 = new ButtonAction(
                "BT: Send 55", () -> {

            BluetoothDevice device = BluetoothAdapter
                    .getDefaultAdapter()
                    .getRemoteDevice(TrackrItem.convertTrackrIdToAddress(trackrId));
            Intent i = new Intent();
            i.setAction("com.tallelor.ble.action.batteryupdate");
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            i.putExtra("com.tallelor.ble.extra.devicebatterylevel", 93);
            TrackrApp.sendLocalBroadcast(i);

        });

        ButtonAction action6 = new ButtonAction(
                "BT: Send 90", () -> {

            BluetoothDevice device = BluetoothAdapter
                    .getDefaultAdapter()
                    .getRemoteDevice(TrackrItem.convertTrackrIdToAddress(trackrId));
            Intent i = new Intent();
            i.setAction("com.tallelor.ble.action.batteryupdate");
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            i.putExtra("com.tallelor.ble.extra.devicebatterylevel", 100);
            TrackrApp.sendLocalBroadcast(i);

        });

        ButtonAction action7 = new ButtonAction(
                "Save 0 to item", () -> {
            // Looks the item up by the address derived from the id and saves 0 on it directly. No
            // broadcast is sent, so this exercises how stored values are handled rather than how a
            // report is received.
            TrackrItem tempTrackr7 = TrackrItem.getTrackrItem(TrackrItem
                    .convertTrackrIdToAddress(trackrId));
            tempTrackr7.saveBatteryLevel(0);
        });

        ButtonAction action8 = new ButtonAction(
                "Save -1 to item", () -> {
            TrackrItem tempTrackr8 = TrackrItem.getTrackrItem(TrackrItem
                    .convertTrackrIdToAddress(trackrId));
            tempTrackr8.saveBatteryLevel(-1);
        });

        ButtonAction action9 = new ButtonAction(
                "Save -2 to item", () -> {
            TrackrItem tempTrackr9 = TrackrItem.getTrackrItem(TrackrItem
                    .convertTrackrIdToAddress(trackrId));
            tempTrackr9.saveBatteryLevel(-2);

        });

        // All ten actions go into a single module, and the drawer is built for the activity given
        // at construction.
        new DebugDrawer.Builder(activity)
                .modules(new ActionsModule(
                        action,
                        action1,
                        action2,
                        action3,
                        action4,
                        action5,
                        action6,
                        action7,
                        action8,
                        action9
                )).build();
    }
}
