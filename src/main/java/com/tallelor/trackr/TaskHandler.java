/*
 * Moves TrackrService work off the caller's thread onto one background thread named TrackrService.
 * start creates a HandlerThread and a Handler bound to its looper. Each handle or request method
 * posts a lambda that captures its arguments and calls the matching TrackrService method, and stop
 * discards anything still queued and ends the thread. Because all tasks share one looper, they run
 * one at a time in the order they were posted. The posting methods need start to have run and stop
 * not yet to have run, since they use the handler field directly.
 */
package com.tallelor.trackr;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.UUID;

/**
 * handles the task queue for the TrackrService's main handler thread
 */
class TaskHandler {
    /**
     * Both stay null until start and are set back to null by stop, which lets a later start build
     * a new thread.
     */
    private Handler                 handler;
    private HandlerThread           handlerThread;
    private final TrackrService     trackrService;

    TaskHandler(TrackrService trackrService){
        this.trackrService = trackrService;
    }

    public void start(){
        if(handlerThread == null){
            handlerThread = new HandlerThread("TrackrService");
        }
        // getLooper below blocks until this thread has created its looper, so the Handler is bound
        // to a running looper.
        handlerThread.start();

        if(handler == null){
            handler = new Handler(handlerThread.getLooper());
        }
    }

    public void stop(){
        if(handler != null){
            // Passing null removes every pending callback and message, so queued service calls are
            // dropped rather than run after stop.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if(handlerThread != null){
            // quit ends the looper without draining it; tasks posted afterwards through a kept
            // Handler reference are not run.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    void handleOnDeviceConnected( final BluetoothDevice device, final String categoryId ) {
        handler.post(() -> trackrService.onDeviceConnected( device, categoryId ));
    }

    void handleOnDeviceDisconnected( final BluetoothDevice device ) {
        handler.post(() -> trackrService.onDeviceDisconnected( device ));
    }

    void handleOnDeviceDisconnectedFinal( final BluetoothDevice device ) {
        handler.post(() -> trackrService.onDeviceDisconnectedFinal( device ));
    }

    void handleOnDeviceConnecting( final BluetoothDevice device, final boolean connecting ) {
        handler.post(() -> trackrService.onDeviceConnecting( device, connecting ));
    }

    void handleOnSetPhoneAlertLevel( final BluetoothDevice device, final int alertLevel ) {
        handler.post(() -> trackrService.onSetPhoneAlertLevel( device, alertLevel ));
    }

    void handleOnCharacteristicWriteSuccess( final BluetoothDevice device, final UUID characteristicUuid ) {
        handler.post(() -> trackrService.onCharacteristicWriteSuccess( device, characteristicUuid ));
    }

    /**
     * Returns as soon as the task is queued; trackItem itself runs later on the background thread,
     * after any task posted earlier.
     */
    void handleTrackItem( final TrackrItem item, final boolean dualAlertOverride ) {
        handler.post(() -> trackrService.trackItem( item, dualAlertOverride ));
    }

    void handleStopTrackingItemOnClientAndServer( final TrackrItem item ) {
        handler.post(() -> trackrService.stopTrackingItemOnClientAndServer( item ));
    }

    void handleStopTrackingAndResetAllItemsOnClient() {
        handler.post(trackrService::stopTrackingAndResetAllItemsOnClient);
    }

    void handleStopTrackingItemOnClient( final TrackrItem item ) {
        handler.post(() -> trackrService.stopTrackingItemOnClient( item ));
    }

    void handleStopTrackingAllItemsOnClient() {
        handler.post(trackrService::stopTrackingAllItemsOnClient);
    }

    void handleStopLostNotificationsForItem( final TrackrItem item ) {
        handler.post(() -> trackrService.stopLostNotificationsForItem( item ));
    }

    void loadTrackedItemsInHandler() {
        handler.post(trackrService::loadTrackedItems);
    }

    void handleUpdateConnectedDevicesLocations() {
        handler.post(trackrService::updateConnectedDevicesLocations);
    }

    void handleUpdateConnectedDevicesBatteryLevel() {
        handler.post(trackrService::updateConnectedDevicesBatteryLevel);
    }

    void requestDisconnectAndRemoveDevice(final String deviceAddress) {
        handler.post(() -> trackrService.disconnectIfDeviceQueuedForDisconnectAndRemoval(deviceAddress));
    }

    void requestResetDisconnectAndRemoveDevice(final String deviceAddress) {
        handler.post(() -> trackrService.disconnectIfDeviceQueuedForResetDisconnectAndRemoval(deviceAddress));
    }

    void handleOnBluetoothStateChange(final int oldState, final int newState) {
        handler.post(() -> trackrService.onBluetoothStateChange(oldState, newState));
    }

    void handleOnIgnoreBluetoothOff() {
        handler.post(trackrService::onIgnoreBluetoothOff);
    }

    void handleOnStopRingingPhone( final TrackrItem item ) {
        handler.post(() -> trackrService.onStopRingingPhone( item ));
    }

    void handleOnStopRingingPhone() {
        handler.post(trackrService::onStopRingingPhone);
    }

    void handleOnRingPhoneViaAlexa(String voiceQuery){
        handler.post(() -> trackrService.onRingPhoneViaAlexa(voiceQuery));
    }

    /**
     * Returns null before start and after stop.
     */
    Handler getHandler(){
        return handler;
    }
}
