/*
 * Android service that tracks BLE peripherals by address and routes GATT events to them. Both
 * onBind and onStartCommand lazily run init, which fetches the BluetoothManager and adapter;
 * scanning and connecting return false or null until that succeeds. connect opens a gatt that
 * reports to one shared BluetoothGattCallback and records a Peripheral in mPeripheralList. That
 * callback finds the peripheral by device address, keeps mConnectedGattList and the peripheral's
 * state in step with connection changes, and forwards each event to the peripheral's
 * PeripheralCallback. In-process clients reach the instance through LocalBinder.getService.
 */
package com.zenralor.argamegt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothLEService extends Service {
    /**
     * Every Log call in this class uses this tag.
     */
    private final static String TAG = "System.out";


    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds gatts from a successful connect event until their disconnect, their failure or
     * closeGatt. It is copy-on-write so the GATT callback thread can add and remove entries while
     * other threads iterate.
     */
    private List<BluetoothGatt> mConnectedGattList = new CopyOnWriteArrayList<>();
    /**
     * Set only by a successful init. It stays false if the manager or adapter is missing, so the
     * next onBind or onStartCommand tries again.
     */
    private boolean mInited;
    /**
     * Created during construction with no Looper argument, so it posts to the thread that built
     * the service. Code here uses it to run onConnected and discoverServices away from the GATT
     * callback thread.
     */
    private Handler mHandler = new Handler();

    /**
     * One Peripheral per address, reused across reconnects. Entries are appended by connect and
     * never removed in this class.
     */
    private List<Peripheral> mPeripheralList = new CopyOnWriteArrayList<>();

    public BluetoothLEService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Lazy init in both entry points means whichever one runs first sets up the adapter.
        if (!mInited) {
            mInited = init();
        }
        return mLocalBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mInited) {
            mInited = init();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes every tracked peripheral, connected or not, through closeAllPeripheral.
        closeAllPeripheral();
    }

    /**
     * Keeps a manager it has already fetched but reads the adapter again on each call. It returns
     * false when either one is unavailable.
     */
    private boolean init() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManger");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter");
            return false;
        }
        return true;
    }

    /**
     * Uses the adapter's startLeScan and returns false without scanning before init succeeds. Pass
     * the same callback object to stopScan to end this scan.
     */
    public boolean startScan(BluetoothAdapter.LeScanCallback callback) {
        if (mInited) {
            return mBluetoothAdapter.startLeScan(callback);
        }
        return false;
    }

    /**
     * Does nothing before init has succeeded.
     */
    public void stopScan(BluetoothAdapter.LeScanCallback callback) {
        if (mInited) {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    /**
     * Looks only in mConnectedGattList, which holds the gatts from their connection until they
     * disconnect or are closed.
     */
    public boolean isConnectedToAddress(String address) {
        BluetoothGatt gatt = findGattWithAddress(address);
        return gatt != null;
    }

    /**
     * Linear search using an exact, case-sensitive String.equals on each device address. It
     * returns null when no tracked gatt matches.
     */
    public BluetoothGatt findGattWithAddress(String address) {
        for (BluetoothGatt gatt : mConnectedGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                return gatt;
            }
        }
        return null;
    }

    /**
     * Removing the gatt first makes isConnectedToAddress report false at once. The matching
     * Peripheral's state is not changed here, and a null gatt is ignored.
     */
    public void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            mConnectedGattList.remove(gatt);
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * A single callback serves every gatt. Each handler maps the gatt back to its Peripheral by
     * device address rather than by gatt object, so events from a reconnect's new gatt reach the
     * same Peripheral.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
            final Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            // The raw newState is stored whatever the status, while setState below changes only in
            // the handled branches.
            peripheral.setTrueState(newState);
            if (status == BluetoothGatt.GATT_FAILURE) {//连接失败
                Log.e(TAG, "连接失败");
                // On failure, onDisconnected is called directly on the callback thread, unlike
                // onConnected, which is posted to mHandler.
                mConnectedGattList.remove(gatt);
                peripheral.setState(Peripheral.STATE_DISCONNECTED);
                if (peripheral.getCallback() != null) {
                    peripheral.getCallback().onDisconnected(peripheral);
                }
                gatt.close();
            } else if (status == BluetoothGatt.GATT_SUCCESS || status == 8 || status == 19) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    mConnectedGattList.add(gatt);
                    peripheral.setState(Peripheral.STATE_CONNECTED);
                    if (peripheral.getCallback() != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                peripheral.getCallback().onConnected(peripheral);
                            }
                        });
                    }

                    // Delays queuing discovery by 500 ms and holds the callback thread meanwhile.
                    // onConnected still runs before discoverServices because both are posted to
                    // the same handler, onConnected first.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Discovery starts on the handler's thread, and its result comes back through
                    // onServicesDiscovered below.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    });
                } else {
                    // Any success-like status whose newState is not connected, including a
                    // disconnecting state, is treated as a disconnect and the gatt is closed.
                    mConnectedGattList.remove(gatt);
                    peripheral.setState(Peripheral.STATE_DISCONNECTED);
                    if (peripheral.getCallback() != null) {
                        Log.d(TAG, "onDisconnected perpheral");
                        peripheral.getCallback().onDisconnected(peripheral);
                    }
                    gatt.close();
                }
            } else if (status == 133) {
                Log.d(TAG, "status = 133, unknown state, try to reconnect");
                mConnectedGattList.remove(gatt);
                gatt.close();
                peripheral.connect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            // serviceDiscovered is set only when a callback exists, and whatever the status, so a
            // failed discovery still marks it true.
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.setServiceDiscovered(true);
                peripheral.getCallback().onServicesDiscovered(peripheral, status);
            }
        }

        // This handler and the ones below only forward to the peripheral's callback on the GATT
        // callback thread. They drop events for unknown addresses or for peripherals without a
        // callback.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onCharacteristicRead(peripheral, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onCharacteristicWrite(peripheral, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onCharacteristicChanged(peripheral, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onReadRemoteRssi(peripheral, rssi, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onDescriptorWrite(peripheral, descriptor, status);
            }
        }
    };

    /**
     * Returns null until init succeeds. Reuses the peripheral for this address with a new gatt,
     * STATE_CONNECTING and reset flags, or appends a new one. autoConnect is false.
     */
    public Peripheral connect(String address) {
        if (mInited) {
            Peripheral peripheral = findPeripheralWithAddress(address);
            // A connected peripheral is closed first, and one still connecting has its gatt
            // closed; in STATE_DISCONNECTED only its gatt reference is replaced.
            if (peripheral != null && peripheral.getState() == Peripheral.STATE_CONNECTED) {
                peripheral.close();
            } else if (peripheral != null && peripheral.getState() == Peripheral.STATE_CONNECTING && peripheral.getBluetoothGatt() != null) {
                peripheral.getBluetoothGatt().close();
            }

            // getRemoteDevice throws IllegalArgumentException for a malformed address. With
            // autoConnect false, connectGatt makes a direct attempt whose events go to
            // mBluetoothGattCallback.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            BluetoothGatt gatt = device.connectGatt(this, false, mBluetoothGattCallback);

            if (peripheral == null) {
                peripheral = new Peripheral(gatt, this);
                peripheral.setAddress(address);
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
                mPeripheralList.add(peripheral);
            } else {
                // An existing peripheral keeps its callback; only its gatt, state, address and
                // flags are reset.
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setBluetoothGatt(gatt);
                peripheral.setAddress(address);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
            }
            return peripheral;
        }
        return null;
    }

    /**
     * Same flow as connect(String), but a newly created peripheral gets peripheralCallback. An
     * existing peripheral keeps its earlier callback, and this argument is ignored for it.
     */
    public Peripheral connect(String address, PeripheralCallback peripheralCallback) {
        if (mInited) {
            Peripheral peripheral = findPeripheralWithAddress(address);
            if (peripheral != null && peripheral.getState() == Peripheral.STATE_CONNECTED) {
                peripheral.close();
            } else if (peripheral != null && peripheral.getState() == Peripheral.STATE_CONNECTING && peripheral.getBluetoothGatt() != null) {
                peripheral.getBluetoothGatt().close();
            }

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            BluetoothGatt gatt = device.connectGatt(this, false, mBluetoothGattCallback);

            if (peripheral == null) {
                peripheral = new Peripheral(gatt, this, peripheralCallback);
                peripheral.setAddress(address);
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
                mPeripheralList.add(peripheral);
            } else {
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setBluetoothGatt(gatt);
                peripheral.setAddress(address);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
            }
            return peripheral;
        }
        return null;
    }

    /**
     * Returns a new list holding the peripherals in STATE_CONNECTED.
     */
    public List<Peripheral> getConnectedPeripherals() {
        List<Peripheral> connectedPeripherals = new ArrayList<>();
        for (Peripheral peripheral : mPeripheralList) {
            if (peripheral.getState() == Peripheral.STATE_CONNECTED) {
                connectedPeripherals.add(peripheral);
            }
        }
        return connectedPeripherals;
    }

    /**
     * Leaves connecting and disconnected peripherals untouched.
     */
    public void disconnectAllPeripheral() {
        for (Peripheral peripheral : mPeripheralList) {
            if (peripheral.getState() == Peripheral.STATE_CONNECTED) {
                peripheral.disconnect();
            }
        }
    }

    /**
     * Calls close on every tracked peripheral whatever its state. The entries stay in
     * mPeripheralList, so a later connect to the same address reuses them.
     */
    public void closeAllPeripheral() {
        for (Peripheral peripheral : mPeripheralList) {
            peripheral.close();
        }
    }

    /**
     * Logs each address it visits and returns the first exact, case-sensitive match, or null. It
     * calls getAddress().equals, so every stored peripheral needs a non-null address, which both
     * connect methods set.
     */
    public Peripheral findPeripheralWithAddress(String address) {
        for (Peripheral peripheral : mPeripheralList) {
            Log.d(TAG, "findPeripheralWithAddress " + peripheral.getAddress());
            if (peripheral.getAddress().equals(address)) {
                return peripheral;
            }
        }
        return null;
    }

    /**
     * Matches by reference. Once connect swaps in a new gatt, the old gatt object no longer finds
     * its peripheral.
     */
    public Peripheral findPeripheralWithGatt(BluetoothGatt gatt) {
        for (Peripheral peripheral : mPeripheralList) {
            if (peripheral.getBluetoothGatt() == gatt) {
                return peripheral;
            }
        }
        return null;
    }

    /**
     * One binder instance per service, returned from every onBind.
     */
    public LocalBinder mLocalBinder = new LocalBinder();

    /**
     * Gives bound clients in the same process the service object directly through getService; it
     * has no cross-process interface.
     */
    public class LocalBinder extends Binder {

        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }
}
