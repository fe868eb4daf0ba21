/*
 * Wraps one device's BluetoothGatt for subclass workers. Protected calls such as connect,
 * setNotify, readData and writeData act on the GATT. Each GATT callback is copied on the binder
 * thread and posted to the main looper before it reaches the matching abstract on… method.
 * Subclasses report to the caller through postWorkerEvent, postFeedBackSettingEvent and
 * postWorkerOver, and each of these drops the event when no listener is set. Only connect sets
 * gatt, so discoverServices, discoverCharacteristics and requestMtu need connect to have run
 * first; the lookup-based calls only log a warning when gatt is missing.
 */
package cn.galvilio.icdevicemanager.manager.worker.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base of the device workers. It drives one device's BluetoothGatt, hands every GATT callback to
 * the main looper before the worker sees it, and passes the worker's events to the caller's
 * listener.
 *
 * A caller sets device, scanInfo, userInfo and the listener, then calls initWorker(). Settings go
 * in through onSettingCmdEvent and user changes through onUpdateUserInfo. When the listener hears
 * onWorkerOver, the caller calls dealloc().
 */
public abstract class ICBaseWorker {

    /**
     * The Client Characteristic Configuration descriptor. setNotify writes the enable or disable
     * value to it.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static class ICBleWriteDataObject {
        public int eventId;
        public List<byte[]> datas;
    }

    /**
     * What the scan told about the device.
     */
    public static class ICWorkerScanInfo {
        public int deviceSubType;
        /**
         * A worker that is not given another communication type is treated as one that connects.
         */
        public ICConstant.ICDeviceCommunicationType communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
    }

    public interface ICWorkerListener {
        void onWorkerEvent(ICBaseWorker worker, ICWUploadEvent event);

        void onSettingCallBack(ICBaseWorker worker, Integer eventId, ICConstant.ICSettingCallBackCode code);

        void onWorkerOver(ICBaseWorker worker);
    }

    public final ICBaseWorker self = this;
    public ICDevice device;
    public ICWorkerScanInfo scanInfo;
    public ICUserInfo userInfo;
    /**
     * Changed only inside the posted connection callback, so it always changes on the main looper.
     * It starts out disconnected.
     */
    public ICConstant.ICDeviceConnectState state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
    /**
     * Set to true by stop() and never cleared in this class.
     */
    public boolean bStop;

    private ICWorkerListener listener;
    /**
     * Set by connect and set to null by dealloc. While it is null, read, write and notify lookups
     * fail and are logged.
     */
    private BluetoothGatt gatt;
    /**
     * connect registers it at most once per worker, and dealloc unregisters it.
     */
    private BroadcastReceiver bleStateReceiver;
    /**
     * Every GATT result and every characteristic discovery is posted through this handler, so
     * subclasses only ever see them on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void setListener(ICWorkerListener listener) {
        this.listener = listener;
    }

    public abstract void initWorker();

    /**
     * Closes the GATT and stops listening to the adapter's state.
     */
    public void dealloc() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (bleStateReceiver != null) {
            // Unregisters through the ICConfigManager context, the same source connect used when
            // registering.
            ICConfigManager.shared().getContext().unregisterReceiver(bleStateReceiver);
            bleStateReceiver = null;
        }
    }

    public void stop() {
        // The flag is set before the disconnect is requested, so it is already true when the
        // resulting connection callback runs later on the main looper.
        bStop = true;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    //MARK: - BLE calls

    protected void connect() {
        Context context = ICConfigManager.shared().getContext();
        // A second connect reuses the registered receiver instead of adding another one.
        if (bleStateReceiver == null) {
            bleStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // If the extra is missing, ERROR is returned, none of the branches match, and
                    // no hook is called. STATE_TURNING_ON is ignored as well.
                    int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (bleState == BluetoothAdapter.STATE_TURNING_OFF) {
                        onBleStateTurningOff(ICConstant.ICBleState.ICBleStatePoweredOff);
                    } else if (bleState == BluetoothAdapter.STATE_OFF) {
                        onBleStateChange(ICConstant.ICBleState.ICBleStatePoweredOff);
                    } else if (bleState == BluetoothAdapter.STATE_ON) {
                        onBleStateChange(ICConstant.ICBleState.ICBleStatePoweredOn);
                    }
                }
            };
            context.registerReceiver(bleStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.macAddr);
        ICLoggerHandler.logInfo(device.macAddr, "connect");
        // autoConnect false asks for a direct connection attempt. The outcome arrives through
        // gattCallback.onConnectionStateChange.
        gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    protected void cancelConnect() {
        ICLoggerHandler.logInfo(device.macAddr, "cancel connect");
        if (gatt != null) {
            // Only disconnects: the GATT object stays open until dealloc closes it.
            gatt.disconnect();
        }
    }

    /**
     * The worker scans for nothing itself: a broadcast device's scan belongs to the caller.
     */
    protected void stopScan() {
    }

    protected void discoverServices() {
        // gatt is used without a null check, so connect must have run before this.
        gatt.discoverServices();
    }

    /**
     * Android discovers characteristics with their service, so they are handed over at once.
     */
    protected void discoverCharacteristics(final String service) {
        // The service is looked up when the call is made, but the result is delivered through a
        // post, so it arrives later like the other discovery results. For an unknown service the
        // subclass gets an empty list and a "service not found" exception, never a null list.
        final BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        handler.post(() -> {
            List<ICBleCharacteristicModel> models = new ArrayList<>();
            if (gattService == null) {
                onDiscoverCharacteristics(service, models, new Exception("service not found " + service));
                return;
            }
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                models.add(toModel(characteristic));
            }
            onDiscoverCharacteristics(service, models, null);
        });
    }

    protected void readData(String service, String characteristic) {
        BluetoothGattCharacteristic c = findCharacteristic(service, characteristic);
        // A read that cannot be started is only logged, and no onUploadData follows for it.
        if (c == null || !gatt.readCharacteristic(c)) {
            ICLoggerHandler.logWarn(device.macAddr, "read failed %s", characteristic);
        }
    }

    protected void writeData(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type) {
        ICLoggerHandler.logInfo(device.macAddr, "write %s: %s", characteristic, ICCommon.byte2hex(data));
        writeDataNoLog(data, service, characteristic, type);
    }

    protected void writeDataNoLog(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type) {
        BluetoothGattCharacteristic c = findCharacteristic(service, characteristic);
        // Only WithResponse maps to WRITE_TYPE_DEFAULT. Every other type, null included, is
        // written without a response.
        int writeType = type == ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        // Any status other than GATT_SUCCESS is only logged, and no onWriteResult follows for that
        // write.
        if (c == null || gatt.writeCharacteristic(c, data, writeType) != BluetoothGatt.GATT_SUCCESS) {
            ICLoggerHandler.logWarn(device.macAddr, "write failed %s", characteristic);
        }
    }

    /**
     * Turns notifications or indications on or off, and writes the matching value to the
     * characteristic's CCCD descriptor.
     */
    protected void setNotify(boolean enable, String service, String characteristic) {
        BluetoothGattCharacteristic c = findCharacteristic(service, characteristic);
        if (c == null) {
            ICLoggerHandler.logWarn(device.macAddr, "notify failed %s", characteristic);
            return;
        }
        // This only turns on local delivery. The descriptor write below is what tells the device
        // to start sending.
        gatt.setCharacteristicNotification(c, enable);
        BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD_UUID);
        // A characteristic without a CCCD keeps the local flag but gets no descriptor write, so no
        // onUpdateNotificationState callback follows.
        if (descriptor == null) {
            return;
        }
        byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        if (enable) {
            // Indication is chosen whenever the characteristic supports it, even if it also
            // supports notification.
            value = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        }
        gatt.writeDescriptor(descriptor, value);
    }

    protected void requestMtu(int mtu) {
        gatt.requestMtu(mtu);
    }

    private BluetoothGattCharacteristic findCharacteristic(String service, String characteristic) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        // Returns null when gatt, the service or the characteristic is missing. Every caller logs
        // that case instead of throwing.
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    private static ICBleCharacteristicModel toModel(BluetoothGattCharacteristic characteristic) {
        ICBleCharacteristicModel model = new ICBleCharacteristicModel();
        // The model carries only the UUID and the properties; the value is passed separately.
        model.characteristic = characteristic.getUuid().toString();
        model.property = characteristic.getProperties();
        return model;
    }

    private static Exception error(int status) {
        // Subclasses test error == null for success. Any other status becomes an exception that
        // carries the number.
        return status == BluetoothGatt.GATT_SUCCESS ? null : new Exception("gatt status " + status);
    }

    /**
     * Android calls it on a binder thread: each call is handed to the main looper.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                // Every newState except STATE_CONNECTED, connecting and disconnecting included, is
                // reported as disconnected.
                state = newState == BluetoothProfile.STATE_CONNECTED
                        ? ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected
                        : ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                onConnectState(state, error(status));
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The service list is built on the binder thread before posting, so what is handed
            // over reflects the GATT at discovery time.
            List<String> services = new ArrayList<>();
            for (BluetoothGattService service : g.getServices()) {
                services.add(service.getUuid().toString());
            }
            handler.post(() -> onDiscoverServices(services, error(status)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            // The newer overload receives the value directly, while the older one below reads it
            // from the characteristic. Both go through upload.
            upload(c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            upload(c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Notifications reach the subclass through onUploadData with a success status, just
            // like reads.
            upload(c, value, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            upload(c, c.getValue(), BluetoothGatt.GATT_SUCCESS);
        }

        private void upload(BluetoothGattCharacteristic c, byte[] value, int status) {
            // The bytes are copied before posting, so the subclass gets the value as it was when
            // the callback ran, even if the characteristic's buffer changes before the main looper
            // runs.
            byte[] data = value == null ? null : value.clone();
            String service = c.getService().getUuid().toString();
            ICBleCharacteristicModel model = toModel(c);
            handler.post(() -> onUploadData(data, service, model, error(status)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String service = c.getService().getUuid().toString();
            ICBleCharacteristicModel model = toModel(c);
            handler.post(() -> onWriteResult(service, model, error(status)));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Reported against the descriptor's characteristic. In this class only setNotify
            // writes descriptors.
            BluetoothGattCharacteristic c = d.getCharacteristic();
            String service = c.getService().getUuid().toString();
            ICBleCharacteristicModel model = toModel(c);
            handler.post(() -> onUpdateNotificationState(service, model, error(status)));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // ICBaseWorker.this is needed because a bare onMtuChanged would resolve to the
            // callback's own method and call itself.
            handler.post(() -> ICBaseWorker.this.onMtuChanged(mtu, error(status)));
        }
    };

    //MARK: - to the caller

    public void postWorkerEvent(ICWUploadEvent.ICWUploadEventType type, Object data) {
        if (listener != null) {
            listener.onWorkerEvent(this, new ICWUploadEvent(type, device, data));
        }
    }

    public void postFeedBackSettingEvent(Integer eventId, ICConstant.ICSettingCallBackCode code) {
        if (listener != null) {
            listener.onSettingCallBack(this, eventId, code);
        }
    }

    public void postWorkerOver() {
        if (listener != null) {
            listener.onWorkerOver(this);
        }
    }

    //MARK: - from the device and the caller

    public void onBleStateTurningOff(ICConstant.ICBleState state) {
    }

    public void onBleStateChange(ICConstant.ICBleState state) {
    }

    public abstract void onConnectState(ICConstant.ICDeviceConnectState state, Exception error);

    public abstract void onDiscoverServices(List<String> services, Exception error);

    public abstract void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error);

    public abstract void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error);

    public abstract void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error);

    public abstract void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error);

    public void onMtuChanged(Integer mtu, Exception error) {
    }

    public abstract void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object obj);

    /**
     * The default only replaces userInfo; the old user is ignored.
     */
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo newUserInfo) {
        userInfo = newUserInfo;
    }

    public void onUpdateUserInfoList(List<ICUserInfo> users) {
    }
}
