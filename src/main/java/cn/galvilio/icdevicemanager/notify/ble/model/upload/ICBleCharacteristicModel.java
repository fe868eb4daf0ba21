package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * A GATT characteristic: its UUID and its property bits.
 */
public class ICBleCharacteristicModel {
    public String characteristic;
    public int property;
}
