/*
 * Holds a Wi-Fi network's name, signal strength, method, status and IP address behind getters and
 * setters that store and return the values unchanged.
 */
package cn.galvilio.icdevicemanager.model.data;

/**
 * A Wi-Fi network the scale found or is connected to.
 */
public class ICWifiInfoData {
    /**
     * ssid and ip stay null until they are set, and the int fields start at 0.
     */
    private String ssid;
    private int rssi;
    private int method;
    private int status;
    private String ip;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
