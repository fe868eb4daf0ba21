/*
 * Wraps Android's characteristic property bits in an enum, and each constant carries the
 * BluetoothGattCharacteristic bit it names.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import android.bluetooth.BluetoothGattCharacteristic;

public class ICBleUBaseModel {

    /**
     * Android's characteristic property bits.
     */
    public enum ICBleCharacteristicProperty {
        /**
         * PROPERTY_WRITE_NO_RESPONSE is a single bit, so a bitwise AND with a characteristic's
         * properties tests for it.
         */
        ICBleCharacteristicPropertyWriteWithoutResponse(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);

        private final int value;

        ICBleCharacteristicProperty(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
