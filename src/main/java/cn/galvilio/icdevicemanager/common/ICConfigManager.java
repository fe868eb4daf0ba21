/*
 * Keeps process-wide SDK settings in one lazily created instance: scan mode, RSSI refresh
 * interval, a set of ignored devices, the Android context, a service list and a map of device
 * descriptors keyed by product id. shared() builds the instance with defaults on its first call
 * and returns that same object afterwards, while deInit() drops it so the next shared() starts
 * again from defaults. Setters store the given references as they are, so callers share the list
 * and context they pass in.
 */
package cn.galvilio.icdevicemanager.common;

import android.content.Context;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceMangerMIDeviceMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ICConfigManager {

    public ICConstant.ICSDKMode sdkMode;
    public int rssiRefreshSpeed;
    
    public Set<ICDevice> ignoreDevices;
    private Context context;
    private List<String> services;
    private Map<Integer, ICDeviceMangerMIDeviceMap> _miiotDeviceMaps;
    public boolean is_fill_adc ;

    private ICConfigManager() {
        sdkMode = ICConstant.ICSDKMode.ICSDKModeDefault;
        rssiRefreshSpeed = 5000;
        is_fill_adc = false;
        ignoreDevices = null;
        ignoreDevices = new HashSet<>();
        _miiotDeviceMaps = new HashMap<>();
    }

    private static ICConfigManager sharedManager;
    /**
     * A boxed Integer serves only as the monitor that serializes the null check and creation
     * inside shared().
     */
    private static final Integer LOCK = 1;

    public static ICConfigManager shared() {
        synchronized (LOCK) {
            if (sharedManager == null) {
                sharedManager = new ICConfigManager();
            }
            return sharedManager;
        }
    }

    public static void deInit() {
        sharedManager = null;
    }

    /**
     * Entries are keyed by productId, so adding a second descriptor with the same productId
     * replaces the first one.
     */
    public void addMIDevice(ICDeviceMangerMIDeviceMap device) {
        _miiotDeviceMaps.put(device.productId, device);
    }

    /**
     * Returns null when no descriptor was added for this productId.
     */
    public ICDeviceMangerMIDeviceMap getMIDeviceByProductId(int productId) {
        if(!_miiotDeviceMaps.containsKey(productId)) {
            return null;
        }

        return _miiotDeviceMaps.get(productId);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<String> getServices() {
        return services;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

    public int getRssiRefreshSpeed() {
        return rssiRefreshSpeed;
    }

    /**
     * on scan device rssi change func invoke speed, the default speed is 5000
     */
    public void setRssiRefreshSpeed(int speed) {
        rssiRefreshSpeed = speed;
    }
}
