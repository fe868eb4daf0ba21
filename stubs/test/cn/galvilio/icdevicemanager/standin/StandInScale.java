// Stand-in for a Bluetooth LE scale, a device that can't be had here: the GATT side shared by the
// stand-in kitchen and body scales. It runs on Robolectric's shadow of BluetoothGatt.
package cn.galvilio.icdevicemanager.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Offers the device-information service (180A) and the scale's own services. When the worker
 * connects, it accepts the connection; it answers reads from the characteristics' values, sees
 * each write the worker makes, joins and decodes command frames with the protocol stand-in, and
 * sends notifications back. Subclasses answer the commands.
 */
public abstract class StandInScale {

    public static final UUID DEVICE_INFO = uuid("180A");
    static final UUID CCCD = uuid("2902");

    protected final ICBleProtocol protocol;
    protected final List<BluetoothGattService> services = new ArrayList<>();
    protected BluetoothGatt gatt;
    private BluetoothGattCallback worker;
    private boolean connectable = true;

    protected StandInScale(ICBleProtocol.ICBleProtocolVer ver, String model, String sn, String firmware) {
        protocol = ICBleProtocol.create(ver);
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[][] values = {{"2A24", model}, {"2A25", sn}, {"2A26", firmware}, {"2A27", "1.0"},
                {"2A28", "1.0"}, {"2A29", "Stand-in"}, {"2A23", "000000"}};
        for (String[] value : values) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(value[0]),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(value[1].getBytes(StandardCharsets.UTF_8));
            info.addCharacteristic(c);
        }
        services.add(info);
    }

    public static UUID uuid(String shortUuid) {
        String hex = shortUuid.length() == 4 ? "0000" + shortUuid : shortUuid;
        return UUID.fromString(hex + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * A characteristic of the given service, with a CCCD descriptor when it notifies or indicates.
     */
    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Waits at the given address for the worker's connectGatt.
     */
    public void attach(Context context, String mac) {
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /**
     * A scale that is out of reach: the worker's connection never comes up.
     */
    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    private void onConnect(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        worker = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                worker.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                worker.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                worker.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                worker.onCharacteristicWrite(g, c, status);
                onWrite(c.getUuid(), value);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                worker.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                protocol.mtu = mtu;
                worker.onMtuChanged(g, mtu, status);
            }
        });
        if (connectable) {
            g.connect();
        }
    }

    /**
     * The link drops, as when the scale goes out of reach.
     */
    public void disconnect() {
        gatt.disconnect();
    }

    /**
     * Joins a written piece into a frame; the decoded command once the frame is whole, else null.
     */
    protected Map<String, Object> receive(byte[] piece, Map<String, Object> ext) {
        ICBleProtocolPacketData packet = protocol.addData(piece, ext);
        if (packet.status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            return null;
        }
        List<Map<String, Object>> maps = protocol.decodeData(packet.data, 0, ext);
        return maps.isEmpty() ? null : maps.get(0);
    }

    /**
     * Encodes the map as a frame of the given type and notifies it, piece by piece.
     */
    protected void send(UUID service, UUID characteristic, Map<String, Object> map, int type) {
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(characteristic);
        for (byte[] piece : protocol.encodeData(map, type)) {
            c.setValue(piece);
            worker.onCharacteristicChanged(gatt, c, piece);
        }
    }

    protected abstract void onWrite(UUID characteristic, byte[] value);
}
