package cn.galvilio.icdevicemanager.model.device;

/**
 * What the device-information service and the scale report about the device.
 */
public class ICDeviceInfo implements Cloneable {
    public String mac;
    public String model;
    public String sn;
    public String firmwareVer;
    public String hardwareVer;
    public String softwareVer;
    public String manufactureName;

    @Override
    public ICDeviceInfo clone() {
        try {
            return (ICDeviceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
