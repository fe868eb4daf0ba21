package cn.galvilio.icdevicemanager.model.other;

/**
 * A device registered with ICConfigManager under its product id.
 */
public class ICDeviceMangerMIDeviceMap {
    public int productId;
}
