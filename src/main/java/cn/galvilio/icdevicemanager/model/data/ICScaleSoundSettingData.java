package cn.galvilio.icdevicemanager.model.data;

/**
 * The scale's sound settings, as ICScaleDeviceInfo holds them.
 */
public class ICScaleSoundSettingData {
}
