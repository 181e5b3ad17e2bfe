/*
 * Defines the contract for one node of a per-device connection state machine: each command or
 * event method returns the State to use next, and returning this keeps the current one. Subclasses
 * must handle connection, discovery, disconnect, ACL loss, Bluetooth power, bonding, auth, RSSI
 * and gatt-server events, while advertising discovery, timer ticks and onExit default to no
 * transition. The boolean request methods default to false, meaning the request is not carried out
 * in this state.
 */
package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;

public abstract class State {


	/**
	 * Each shown subclass hands this same object to the states it creates, so every node of one
	 * machine works with one device.
	 */
	private final DeviceInterface deviceInterface;

	public State(DeviceInterface deviceInterface) {
		this.deviceInterface = deviceInterface;
	}

	public abstract State connect();

	public abstract State onConnected(BluetoothGatt gatt, boolean success);

	public abstract State onServicesDiscovered(BluetoothGatt gatt, boolean success);

	public abstract State disconnect();

	public abstract State onDisconnected(BluetoothGatt gatt, boolean success);

	public abstract State onAclDisconnected();

	public abstract State onBluetoothTurnedOff();

	public abstract State onBluetoothTurnedOn();

	public abstract State onBonded();

	public abstract State onBonding();

	public State onDiscovered(int rssi, AdvertisingResponse ar) {
		return this;
	}

	/**
	 * Only states that arm a timer, such as ShouldReconnectState, override this; by default a tick
	 * is ignored.
	 */
	public State onTimeEvent() {
		return this;
	}

	/**
	 * Called when exiting this state, can be used for cleanup or quick returns for essential work.
	 */
	public State onExit(State nextState) {
		// Receives the state about to be entered and must return it; ShouldReconnectState
		// overrides this to cancel its timer unless nextState is itself.
		return nextState;
	}

	// Read/write/notification requests are not supported by default.
	public boolean readRssi() {
		return false;
	}

	public boolean readBattery() {
		return false;
	}

	public boolean enableBatteryNotification() {
		return false;
	}

	public boolean disableBatteryNotification() {
		return false;
	}

	public boolean readAlert() {
		return false;
	}

	public boolean readFirmwareVersion() {
		return false;
	}

	public abstract State onAuthFailed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	public abstract State onReceiveRssi(int rssi);

	protected DeviceInterface getDeviceInterface() {
		return deviceInterface;
	}

	public abstract DeviceConnectionState getConnectionState();
	public abstract State onGattServerConnected();
	public abstract State onGattServerDisconnected();

	// Link Loss functionality
	public boolean setAlertLevelValue (int level, int characteristic) {
		return false;
	}

	public boolean setLinkLossValue (int level) {
		return false;
	}

	public boolean readLinkLossValue () {
		return false;
	}
}
