package cn.galvilio.icdevicemanager.notify.worker;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

/**
 * What a worker posts to its caller: the kind of event, the device and the event's data.
 */
public class ICWUploadEvent {

    public enum ICWUploadEventType {
        ICWUploadEventTypeConnected,
        ICWUploadEventTypeDisConnected,
        ICWUploadEventTypeUploadDeviceInfo,
        ICWUploadEventTypeUploadData,
        ICWUploadEventTypeUploadDataEx,
        ICWUploadEventTypeUploadHistoryData
    }

    public ICWUploadEventType type;
    public ICDevice device;
    public Object data;

    public ICWUploadEvent(ICWUploadEventType type, ICDevice device, Object data) {
        this.type = type;
        this.device = device;
        this.data = data;
    }
}
