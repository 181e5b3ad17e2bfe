package com.tallelor.ble.official.deviceconnectionmanager.state;

import android.bluetooth.BluetoothGatt;

import com.tallelor.ble.official.deviceconnectionmanager.DeviceInterface;

/**
 * Reached when we're discovering services after connection, and gattServer is connected.  Similar
 * to the state DiscoveringServicesState except here we assume bonding not required, and we go to
 * ConnectedGattServerConnectedState if all services are discovered.
 * 
 * 
 */
public class DiscoveringServicesGattServerConnectedState extends DiscoveringServicesState {

    /**
     * Built on the same gatt as the state it replaces, so discovery continues on that connection.
     */
    public DiscoveringServicesGattServerConnectedState(DeviceInterface deviceInterface, BluetoothGatt gatt) {
        super(deviceInterface, gatt);
    }

	/**
	 * In this case we can assume that bonding is not required, since it only happens after gatt server connected event
	 */
	@Override
	protected final  boolean assumeBonded() {
		return true;
	}

    @Override
    protected State nextUnboundStateOnServicesDiscovered(BluetoothGatt gatt) {
        return new BindingGattServerConnectedState(getDeviceInterface(), gatt);
    }

    /**
     * Passes true where the base class passes false; the rest of the bound path is the same.
     */
    @Override
    protected State nextBoundStateOnServicesDiscovered(BluetoothGatt gatt) {
    	return ConnectedState.debounceConnectedAndGetState(getDeviceInterface(), gatt, true);
    }

	@Override
	public State onGattServerConnected() {
		// we are already in this state
		return this;
	}

	/**
	 * Losing the gatt server drops back to the plain variant on the same gatt object.
	 */
	@Override
	public State onGattServerDisconnected() {
		State nextState = new DiscoveringServicesState(getDeviceInterface(), getGatt());
		return nextState;
	}
}
