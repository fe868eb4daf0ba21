package com.normevik.bluetoothlib.device;

/**
 * A connected scale; the body-fat requests send its vendor id.
 */
public class BleDevice {

    private int vid;

    public BleDevice(int vid) {
        this.vid = vid;
    }

    public int getVid() {
        return vid;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }
}
