/*
 * Runs the connection of one Bluetooth LE device as a state machine. Connect and disconnect
 * requests, GATT callbacks, adapter and bond changes, scan hits and timer ticks are posted to a
 * per-device handler thread. There the current State handles each event and returns the next one,
 * which changeState installs through onExit, logs and broadcasts. Because one looper runs all of
 * these transitions, they happen one at a time in posting order. The inner GattCallback turns
 * platform callbacks into these events and turns successful characteristic reads into battery,
 * alert and firmware broadcasts. Data requests such as reads and writes skip the handler and call
 * the current state directly.
 */
package com.tallelor.ble.official.deviceconnectionmanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.tallelor.ble.DeviceConnectionState;
import com.tallelor.ble.UUIDS;
import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.official.BluetoothStateListener;
import com.tallelor.ble.official.OfficialService;
import com.tallelor.ble.official.deviceconnectionmanager.operation.OperationScheduler;
import com.tallelor.ble.official.deviceconnectionmanager.state.DisconnectedState;
import com.tallelor.ble.official.deviceconnectionmanager.state.State;
import com.tallelor.common.Log;

import java.util.UUID;

import static android.util.Log.DEBUG;
import static android.util.Log.VERBOSE;

/**
 * Implements the adapter listener interface, and connect passes this manager to the
 * BluetoothStateListener it registers, so adapter on/off reports arrive at the two callbacks
 * below.
 */
public class DeviceConnectionManager implements BluetoothStateListener.BluetoothAdapterListener {

	public static final String LOG_TAG = "DeviceConnection";
	
	/**
	 * Action and extra keys of the broadcast that changeState sends after every transition; any
	 * receiver has to match these exact strings.
	 */
	public final static String ACTION_ON_STATE_CHANGE = "com.thetrackr.ble.action.statechange";
	public final static String EXTRA_TRANSITION = "com.thetrackr.ble.extra.transition";
	public final static String EXTRA_DEVICE_ADDRESS = "com.thetrackr.ble.extra.deviceaddress";
	public final static String EXTRA_STATE = "com.thetrackr.ble.extra.state";
	public final static String EXTRA_DEBUG_INFO = "com.thetrackr.ble.extra.debuginfo";

	/**
	 * Shared by the initial state and told about GATT connect and disconnect on the callback
	 * thread, before the matching transition is queued.
	 */
	private final DeviceInterface deviceInterface;

	/**
	 * Bound to handlerThread's looper; every state transition runs as a Runnable on this handler.
	 */
	private Handler handler;
	private HandlerThread handlerThread;
	
	private final OfficialService service;
	private final BluetoothDevice device;
	
	/**
	 * Connection broadcasts built by the notify methods go through this per-device debouncer
	 * instead of being sent from here.
	 */
	private final ConnectionBroadcastDeBouncer connectionDeBouncer;

	/**
	 * Written only in changeState, under the monitor and on the handler thread; read without the
	 * lock by the data methods and getConnectionState on caller threads, so volatile makes the
	 * newest state visible to them.
	 */
	private volatile State state;

	/**
	 * Both listeners are created lazily by connect and released by disconnect, always under this
	 * object's monitor, so repeated connect calls register each listener at most once.
	 */
	private BluetoothStateListener bluetoothAdapterStateListener;
    private BluetoothBondStateListener bluetoothBondStateListener;

	public DeviceConnectionManager(OfficialService service, BluetoothDevice device, OperationScheduler operationScheduler) {
		// The device address names the thread and appears in every log line and broadcast, so a
		// device is required from the start.
		if (device == null) throw new IllegalArgumentException("DeviceConnectionManager cannot manage null device");
		
		this.device = device;
		this.service = service;
		this.connectionDeBouncer = new ConnectionBroadcastDeBouncer(device);
		this.deviceInterface = new DeviceInterface(this, device, operationScheduler);
		
		// Every manager starts disconnected, and only a call to connect moves it on.
		this.state = new DisconnectedState(deviceInterface);
		
		// The thread is started before getLooper is called, because a HandlerThread that has not
		// been started has no looper to give the Handler.
		handlerThread = new HandlerThread("DCM_" + device.getAddress());
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * The current state's onExit decides which state is actually installed, and that state may
	 * differ from nextState. prevState is used only for the log line. Callers pass the state and
	 * the result of its handler, both evaluated on the handler thread, so prevState is the state
	 * that handled the event.
	 */
	void changeState(State prevState, State nextState, String transition, Bundle extraInfo) {
		synchronized(this){
			// The lock makes the swap atomic with respect to the synchronized getCurrentStateName.
			state = state.onExit(nextState);
		}
		

		if (Log.isLoggable(LOG_TAG, DEBUG)) {
			String msg = transition + ": " + device.getAddress() + "[" + prevState.getClass().getSimpleName() + "] -> ["
					+ state.getClass().getSimpleName() +"]";
			// Every caller here passes either Bundle.EMPTY or a filled bundle, so extraInfo is
			// never null from them and the suffix is always appended.
			if (extraInfo != null) msg += " (" + extraInfo.toString() +")";
			Log.d(LOG_TAG, msg);
		}

        Intent intent = new Intent(DeviceConnectionManager.ACTION_ON_STATE_CHANGE);
        intent.putExtra(DeviceConnectionManager.EXTRA_TRANSITION, transition);
        intent.putExtra(DeviceConnectionManager.EXTRA_DEVICE_ADDRESS, device.getAddress());
        // The broadcast reports the state actually installed by onExit, the same one the log above
        // reports and getCurrentStateName returns.
        intent.putExtra(DeviceConnectionManager.EXTRA_STATE, state.getClass().getSimpleName());
        intent.putExtra(DeviceConnectionManager.EXTRA_DEBUG_INFO, extraInfo);
		service.sendBroadcast(intent);
	}
	
	/**
	 * Synchronized on the same monitor as the swap in changeState, so the name never comes from a
	 * state in the middle of being replaced.
	 */
	public synchronized String getCurrentStateName() {
		return state.getClass().getSimpleName();
	}
	
	/**
	 * quitSafely lets messages that are already due finish and then stops the looper; Runnables
	 * posted after that are not run.
	 */
	public void shutdownOnComplete() {
		if (handlerThread != null) {
			handlerThread.quitSafely();
		}
	}

	/** Start connection process */
	public void connect() {
		
		// The lock keeps a concurrent connect and disconnect from double-registering or leaking a
		// listener.
		synchronized (this) {
            if (bluetoothBondStateListener == null){
                bluetoothBondStateListener = new BluetoothBondStateListener(this);
                bluetoothBondStateListener.register(service);
            }
            if (bluetoothAdapterStateListener == null) {
				bluetoothAdapterStateListener = new BluetoothStateListener(this);
				bluetoothAdapterStateListener.register(service);
			}
		}
		// state.connect() is evaluated inside the Runnable, so it acts on whatever state is
		// current when the handler gets to it, not when connect was called.
		handler.post(new Runnable() {
			public void run() {
                changeState(state, state.connect(), "connect", Bundle.EMPTY);
			}
		});


	}
	

	/** Callback: connected to gatt server */
	private void onConnected(final BluetoothGatt gatt, final boolean success) {
		// deviceInterface is updated at once on the callback thread; the state machine learns of
		// the connection only when the posted Runnable runs.
		deviceInterface.onConnected();
		handler.post(new Runnable() {
			public void run() {
                Bundle b = new Bundle();
                b.putBoolean("success", success);
                changeState(state, state.onConnected(gatt, success), "onConnected", b);
			}
		});
	}
	
	/**
	 * Package-level hooks that hand connection events to the debouncer together with the service
	 * as the context.
	 */
	void notifyConnected() {
        connectionDeBouncer.onConnect(service);
    }
	
	void notifyConnecting() {
		connectionDeBouncer.onConnecting(service);
	}

	/** Start disconnection process */
	public void disconnect() {

		// The listeners are removed before the disconnect transition is queued, so adapter and
		// bond events after this point no longer reach this manager, while the posted disconnect
		// still runs.
		synchronized (this) {

            if (bluetoothBondStateListener != null){
                bluetoothBondStateListener.unregister(service);
                bluetoothBondStateListener = null;
            }
            if (bluetoothAdapterStateListener != null) {
				bluetoothAdapterStateListener.unregister(service);
				bluetoothAdapterStateListener = null;
			}
		}
		handler.post(new Runnable() {
			public void run() {
                changeState(state, state.disconnect(), "disconnect", Bundle.EMPTY);
			}
		});
	}
    public boolean setAlertLevelValue(final int value, final int deviceType) {
        // The data operations below call the current state directly on the caller's thread, not
        // through the handler. They read the volatile field without the lock, so they see the last
        // installed state, though it may be about to be replaced.
        if (Log.isLoggable(LOG_TAG, VERBOSE)) Log.v(LOG_TAG, "setAlertLevelValue("+value+"): " + device.getAddress() + "[" + state.getClass().getSimpleName() + "]");
        return state.setAlertLevelValue(value, deviceType);
    }

    public boolean setLinkLossValue(final int value) {
            // The state is read again when the call is made, so the logged state name may differ
            // from the state that handles the request.
            if (Log.isLoggable(LOG_TAG, VERBOSE)) Log.v(LOG_TAG, "setLinkLossValue("+value+"): " + device.getAddress() + "[" + state.getClass().getSimpleName() + "]");
		return state.setLinkLossValue(value);
    }

    public boolean readLinkLossValue() {
        if (Log.isLoggable(LOG_TAG, VERBOSE)) Log.v(LOG_TAG, "readLinkLossValue: " + device.getAddress() + "[" + state.getClass().getSimpleName() + "]");
        return state.readLinkLossValue();
    }

	/** Callback: disconnected from gatt server */  
	private void onDisconnected(final BluetoothGatt gatt, final boolean success) {
		// notifyDisconnected runs after the new state is installed, on the handler thread, so the
		// debouncer hears of the disconnect only after the transition.
		deviceInterface.onDisconnected();
		handler.post(new Runnable() {
			public void run() {
                Bundle b = new Bundle();
                b.putBoolean("success", success);
                changeState(state, state.onDisconnected(gatt, success), "onDisconnected", b);
                notifyDisconnected();
			}
		});
	}

	/** Callback: ACL disconnected */
	public void onAclDisconnected() {
		// Takes the same path as a GATT disconnect but has no BluetoothGatt to pass, so the state
		// gets its own onAclDisconnected event.
		deviceInterface.onDisconnected();
		handler.post(new Runnable() {
			public void run() {
                changeState(state, state.onAclDisconnected(), "onAclDisconnected", Bundle.EMPTY);
                notifyDisconnected();
			}
		});
	}

	void notifyDisconnected() {
        connectionDeBouncer.onDisconnect(service, false);
    }

	@Override
	/** Callback: bluetooth adapter turned off */
	public void onBluetoothAdapterTurnedOff() {
		// Adapter off also reports a disconnect to the debouncer; adapter on only posts the event
		// and leaves any reconnect to the state.
		handler.post(new Runnable() {
			public void run() {
                changeState(state, state.onBluetoothTurnedOff(), "onBluetoothTurnedOff", Bundle.EMPTY);
                notifyDisconnected();
			}
		});
	}
	@Override
	/** Callback: bluetooth adapter turned on */
	public void onBluetoothAdapterTurnedOn() {
		handler.post(new Runnable() {
			public void run() {
                changeState(state, state.onBluetoothTurnedOn(), "onBluetoothTurnedOn", Bundle.EMPTY);
			}
		});
	}

    /** Callback: bonding completed */
    void onBonded(final BluetoothDevice device) {
        // Bond events are filtered by address, so only this manager's device posts a transition; a
        // null or different device is only logged.
        if (device != null && this.device.getAddress().equals(device.getAddress())) {
            handler.post(new Runnable() {
                public void run() {
                    changeState(state, state.onBonded(), "onBonded", Bundle.EMPTY);
                }

            });
        }
        else {
            Log.v(LOG_TAG, "onBonded, but for null device or device different than "+this.device.getAddress() + ", bonded device: " + device);
        }
    }

    /** Callback: bonding in progress */
    void onBonding(final BluetoothDevice device) {
        if (device != null && this.device.getAddress().equals(device.getAddress())) {
            handler.post(new Runnable() {
                public void run() {
                    changeState(state, state.onBonding(), "onBonding", Bundle.EMPTY);
                }

            });
        }
        else {
            Log.d(LOG_TAG, "onBonding, but for null device or device different than "+this.device.getAddress() + ", bonding device: " + device);
        }
    }

    /** Callback on incoming gatt server connection */
    public void onGattServerDeviceConnected() {
        // Incoming GATT server connections go through the same serial path as client-side events.
        handler.post(new Runnable() {
            public void run() {
                changeState(state, state.onGattServerConnected(), "onGattServerConnected", Bundle.EMPTY);
            }
        });
    }

    /**Callback on disconnect gatt server connection */
    public void onGattServerDeviceDisconnected() {
        handler.post(new Runnable() {
            public void run() {
                changeState(state, state.onGattServerDisconnected(), "onGattServerDisconnected", Bundle.EMPTY);
            }
        });
    }

    /** Callback on service discovered*/
	private void onServicesDiscovered(final BluetoothGatt gatt, final boolean success) {
		// The caller has already reduced the status to a success flag, and that flag is also put
		// in the broadcast's debug bundle.
		handler.post(new Runnable() {
			public void run() {
                Bundle b = new Bundle();
                b.putBoolean("success", success);
                changeState(state, state.onServicesDiscovered(gatt, success), "onServicesDiscovered", b);
			}
		});
	}
	
	/**Callback on auth failure of charachteristic */
	private void onAuthFailed(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		handler.post(new Runnable() {
			public void run() {
                // The transition label contains the characteristic UUID, so characteristic must be
                // non-null or the Runnable throws on the handler thread.
                changeState(state, state.onAuthFailed(gatt, characteristic), "onAuthFailed for characteristic: " + characteristic.getUuid().toString(), Bundle.EMPTY);
			}
		});
	}

    /** Callback on bluetooth device discovered */
    public void onDiscovered(final int rssi, final AdvertisingResponse ar) {
        // The signal strength and the advertising response travel both to the state and, through
        // the bundle, in the state-change broadcast's debug extra.
        handler.post(new Runnable() {
            public void run() {
                Bundle b = new Bundle();
                b.putInt("rssi", rssi);
                b.putParcelable("advertisingResponse", ar);
                changeState(state, state.onDiscovered(rssi, ar), "onDiscovered", b);
            }
        });
    }

	/** Callback on scheduled time event */
	public void onTimeEvent() {
		// Posted like every other event, so time-driven transitions never interleave with GATT
		// events.
		handler.post(new Runnable() {
			public void run() {
                changeState(state, state.onTimeEvent(), "onTimeEvent", Bundle.EMPTY);
			}
		});
	}

	/** Initiates reading remote RSSI value */
	public boolean readRemoteRssi() {
		// The value arrives later through GattCallback.onReadRemoteRssi, which feeds onReceiveRssi
		// and sends its own RSSI broadcast.
		return state.readRssi();
	}
	
	/** Callback when remote RSSI value is available */
	private void onReceiveRssi(final int rssi) {
		// Gives the state the RSSI reading as an event; the RSSI broadcast is sent separately by
		// the callback.
		handler.post(new Runnable() {
			public void run() {
				Bundle b = new Bundle();
				b.putInt("rssi", rssi);
				changeState(state, state.onReceiveRssi(rssi) , "onReceiveRssi", b);
			}
		});
	}

	/** Triggers broadcast for battery level info */
	private void onReceiveBattery(final int level, BluetoothDevice device) {
		// Only positive levels are broadcast. The value is read as UINT8 (0 to 255), so a reading
		// of 0 is dropped.
		if (level > 0) {
			Intent i = new Intent();
			i.setAction("com.tallelor.ble.action.batteryupdate");
			i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			i.putExtra("com.tallelor.ble.extra.devicebatterylevel", level);
			service.sendBroadcast(i);
		}
	}

	/** Triggers broadcast for alert setting info */
    private void onReceiveAlert(final int level, BluetoothDevice device) {
        // Unlike the battery case, every alert level is broadcast, including 0.
        Intent i = new Intent();
        i.setAction("com.tallelor.ble.action.alertupdate");
        i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        i.putExtra("com.tallelor.ble.extra.ringlevel", level);
        service.sendBroadcast(i);
    }

    /** Triggers broadcast for firmware version info */
    private void onReceiveFirmwareVersion(final String firmwareVersion, BluetoothDevice device) {
        Intent i = new Intent();
        i.setAction("com.tallelor.ble.action.onfirmwareversionread");
        i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        i.putExtra("com.tallelor.ble.extra.fwversion", firmwareVersion);
        service.sendBroadcast(i);
    }

	/** Initiates reading battery level */
	public boolean readBattery() {
		// A successful read comes back through onCharacteristicRead, which sends the battery
		// broadcast.
		return state.readBattery();
	}
	
	/** Initiates enabling battery level notifications */
	public boolean enableBatteryNotification() {
		// Values the device notifies reach onCharacteristicChanged, which only logs them.
		return state.enableBatteryNotification();
	}
	
	/** Initiates disabling battery level notifications */
	public boolean disableBatteryNotification() {
		return state.disableBatteryNotification();
	}


	/**Read the ring level */
	public boolean readAlert() {
		return state.readAlert();
	}

    /** Initiates reading of the firmware revision */
	public boolean readFirmwareVersion() {
		return state.readFirmwareVersion();
	}
	
	/** Returns connection state */
	public DeviceConnectionState getConnectionState() {
		// Reads the volatile field without the lock, so the result can be outdated by a transition
		// already queued on the handler.
		return state.getConnectionState();
	}

	public String getDeviceAddress() {
        return device != null ? device.getAddress() : null;
    }

	public Context getContext() {
		return service;
	}

    public BluetoothGattCallback getGattCallback() {
        // Each call returns a new callback. As an inner class, each one reports into this
        // manager's handler and state.
        return new GattCallback();
    }

	/**
	 * Callbacks arrive on a platform thread. Methods that change state post to the handler, while
	 * value broadcasts are sent straight from here.
	 */
	public class GattCallback extends BluetoothGattCallback {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (Log.isLoggable(LOG_TAG, VERBOSE)) {
				String s = characteristic != null ? characteristic.getUuid().toString() : "null";
				Log.v(LOG_TAG, "onCharacteristicChanged " + device.getAddress() + ": " + s);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (Log.isLoggable(LOG_TAG, VERBOSE)) {
				String s = characteristic != null ? characteristic.getUuid().toString() : "null";
                Log.v(LOG_TAG, "onCharacteristicRead " + device.getAddress() + ": " + s + ", status: " + status);
			}

			// ERROR goes to onGattError, success dispatches on the characteristic UUID, AUTH_FAIL
			// posts an onAuthFailed transition, and any other status is ignored.
			switch(status) {
			case GattStatus.ERROR:
				Log.w(LOG_TAG, "onCharacteristicRead " + GattStatus.ERROR + " error on " + gatt.getDevice());
				onGattError(gatt);
				break;
			case BluetoothGatt.GATT_SUCCESS:
				if (characteristic.getUuid().equals(UUIDS.BATTERY_LEVEL_UUID)) {
					// Reads the byte at offset 0 as unsigned, so a byte of 0x64 gives 100 and 0xFF
					// gives 255 rather than -1.
					int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					onReceiveBattery(batteryLevel, gatt.getDevice());
					Log.d(LOG_TAG, "DeviceConnectionManager - battery level read: " + batteryLevel);
				} else if (characteristic.getUuid().equals(UUIDS.ALERT_LEVEL_UUID)) {
					int alertLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					onReceiveAlert(alertLevel, gatt.getDevice());
					Log.d(LOG_TAG, "DeviceConnectionManager - alert level read: " + alertLevel);
				} else if (characteristic.getUuid().equals(UUIDS.FIRMWARE_REVISON_UUID)) {
                    // Decodes the whole value from offset 0 as a string.
                    String firmwareVersion = characteristic.getStringValue(0);
					onReceiveFirmwareVersion(firmwareVersion, gatt.getDevice());
                    Log.d(LOG_TAG, "DeviceConnectionManager - firmware version read " + firmwareVersion);
				} else {
					Log.w(LOG_TAG, "Read unexpected characteristic: " + characteristic.getUuid());
                    onBonded(gatt.getDevice());
				}
				break;
			case GattStatus.AUTH_FAIL:
				onAuthFailed(gatt, characteristic);
				break;
			default:
				break;
			}
		}

	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	    	if (Log.isLoggable(LOG_TAG, VERBOSE)) Log.v(LOG_TAG, "onCharacteristicWrite(" + (gatt != null && gatt.getDevice() != null ? gatt.getDevice().getAddress() : "null") + 
	        		", " + (characteristic != null ? characteristic.getUuid() : "null") + 
	        		", " + status + ") : " + device.getAddress());
	    	// Every successful write, whatever the characteristic, is reported to
	    	// service.notifyAlertSuccess; other statuses besides ERROR and AUTH_FAIL are ignored.
	    	switch (status) {
	    	case GattStatus.ERROR:
	    		Log.w(LOG_TAG, "onCharacteristicWrite " + GattStatus.ERROR + " error on " + gatt.getDevice());
	    		onGattError(gatt);
	    		break;
	    	case GattStatus.AUTH_FAIL:
	    		onAuthFailed(gatt, characteristic);
	    		break;
			case BluetoothGatt.GATT_SUCCESS:
                service.notifyAlertSuccess(gatt, characteristic);
				break;

			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (Log.isLoggable(LOG_TAG, VERBOSE)) {
				Log.v(LOG_TAG, "onConnectionStateChange " + device.getAddress() + ": status: " + status + ", newState: " + newState);
			}
			// Only the settled states start transitions, with success meaning status equals
			// GATT_SUCCESS. For example, newState CONNECTED with status GattStatus.ERROR becomes
			// onConnected(gatt, false), while CONNECTING and DISCONNECTING are only logged.
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTING:
				if (Log.isLoggable(LOG_TAG, DEBUG)) Log.d(LOG_TAG, "onConnectionStateChange: connecting");
				break;
			case BluetoothProfile.STATE_CONNECTED:
				onConnected(gatt, status == BluetoothGatt.GATT_SUCCESS);
				break;
			case BluetoothProfile.STATE_DISCONNECTING:
				if (Log.isLoggable(LOG_TAG, DEBUG)) Log.d(LOG_TAG, "onConnectionStateChange: disconnecting");
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				onDisconnected(gatt, status == BluetoothGatt.GATT_SUCCESS);
				break;
			}
			
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (Log.isLoggable(LOG_TAG, VERBOSE)) {
				Log.v(LOG_TAG, "onDescriptorRead " + device.getAddress() + ": " + descriptor + ", status: "+status);
			}

			// Descriptor reads start no transition; only the ERROR status is acted on.
			switch(status) {
			case GattStatus.ERROR:
				Log.w(LOG_TAG, "onDescriptorRead " + GattStatus.ERROR + " error on " + gatt.getDevice());
				onGattError(gatt);
				break;
			default:
				break;
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (Log.isLoggable(LOG_TAG, VERBOSE)) {
				Log.v(LOG_TAG, "onDescriptorWrite " + device.getAddress() + ": " + descriptor + ", status: "+status);
			}
			final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

			switch(status) {
			case GattStatus.ERROR:
				Log.w(LOG_TAG, "onDescriptorWrite " + GattStatus.ERROR + " error on " + gatt.getDevice());
				onGattError(gatt);
				break;
			case GattStatus.STATUS_CONFIRM_VALUE:
				// This status on that descriptor while the device still reports a bond is treated
				// as a stale bond, and the GATT link is dropped. With BOND_NONE nothing happens.
				if (descriptor.getUuid().equals(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID) && gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
					Log.w(LOG_TAG, "onDescriptorWrite " + GattStatus.STATUS_CONFIRM_VALUE + " error on " + gatt.getDevice() + ", device has stale bondSate: " + gatt.getDevice().getBondState());
					deviceInterface.disconnectGatt(gatt, true);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
			// Any status other than ERROR is treated as a valid reading, so the state event and
			// the broadcast both follow.
			switch(status) {
			case GattStatus.ERROR:
				Log.w(LOG_TAG, "onReadRemoteRssi " + GattStatus.ERROR + " error on " + gatt.getDevice());
				onGattError(gatt);
				break;
			default:
				onReceiveRssi(rssi);
				if (Log.isLoggable(LOG_TAG, VERBOSE)) {
					Log.v(LOG_TAG, "onReadRemoteRssi " + device.getAddress() + ": " + rssi + ", status: " + status);
				}

				// Each reading is broadcast from a new short-lived thread instead of the callback
				// thread.
				new Thread() {
					public void run() {
                        Intent intent = new Intent("com.tallelor.ble.action.devicerssiupdate");
                        // This is the manager's own device, not gatt.getDevice().
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                        intent.putExtra("com.tallelor.ble.extra.deviceRssi", rssi);
						service.sendBroadcast(intent);
					}
				}.start();

				break;
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			if (Log.isLoggable(LOG_TAG, VERBOSE)) {
				Log.v(LOG_TAG, "onReliableWriteCompleted " + device.getAddress() + ": " + status);
			}
			
			switch (status) {
			case GattStatus.ERROR:
				Log.w(LOG_TAG, "onReliableWriteCompleted " + GattStatus.ERROR + " error on " + gatt.getDevice());
				onGattError(gatt);
				break;
			default:
				break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (Log.isLoggable(LOG_TAG, VERBOSE)) {
				Log.v(LOG_TAG, "onServicesDiscovered " + device.getAddress() + ": " + status);
			}
			// Every status except ERROR is posted with success set only for GATT_SUCCESS, so other
			// failure statuses reach the state as onServicesDiscovered(gatt, false).
			switch (status) {
			case GattStatus.ERROR:
				Log.w(LOG_TAG, "onServicesDiscovered " + GattStatus.ERROR + " error on " + gatt.getDevice());
				onGattError(gatt);
				break;
			default:
				DeviceConnectionManager.this.onServicesDiscovered(gatt, status == BluetoothGatt.GATT_SUCCESS);
				break;
			}
		}
	}
	
	public void onGattError(BluetoothGatt gatt) {
		// TODO: Handle error properly
	}

	
	/**
	 * Raw numeric GATT status codes that the callbacks switch on alongside
	 * BluetoothGatt.GATT_SUCCESS.
	 */
	public static interface GattStatus {
		public static final int ERROR = 133;
		public final static int AUTH_FAIL = 137;
		public static final int STATUS_CONFIRM_VALUE = 132;
	}

    /**
     * Delegates to the service, which owns the GATT server.
     */
    public void ensureGattServerIsRunning() {
        service.ensureGattServerIsRunning();
    }
}
