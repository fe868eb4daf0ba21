package cn.galvilio.icdevicemanager.model.device;

/**
 * A scale, known by its Bluetooth address.
 */
public class ICDevice {
    public String macAddr;

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }
}
