/*
 * Lists the settings a caller asks of a worker through onSettingCmdEvent, together with an event
 * id and a parameter object whose type depends on the code. The answer comes back under the same
 * id through onSettingCallBack.
 */
package cn.galvilio.icdevicemanager.notify.setting;

public class ICSettingPublishEvent {

    public enum ICSettingPublishCode {
        ICSettingPublishCodeSetScaleUnit,
        ICSettingPublishCodeSetKitchenScaleUnit,
        /**
         * Takes no parameter. In the kitchen test, the next posted reading shows zero, not stable
         * and marked as tare.
         */
        ICSettingPublishCodeSetKitchenScaleTareWeight,
        ICSettingPublishCodeSetKitchenScalePowerOff,
        ICSettingPublishCodeSetKitchenScaleWeight,
        ICSettingPublishCodeSetKitchenScaleFactory,
        /**
         * Takes a map whose "type", from 0 to 7, picks the kitchen packet. Most types are refused
         * on a scale without the matching feature.
         */
        ICSettingPublishCodeSetKitchenScaleCMD,
        ICSettingPublishCodeReadHistoryData,
        ICSettingPublishCodeSetScaleConfigWifi,
        /**
         * Takes a map with type, userId, foodId, foodIndex and obj. While one file is in flight, a
         * second request gets WaitLastTaskOver.
         */
        ICSettingPublishCodeSendData,
        ICSettingPublishCodeCancelSendData,
        ICSettingPublishCodeCommand,
        ICSettingPublishCodeUpgradeWiFi,
        ICSettingPublishCodeCancelUpgradeWiFi,
        ICSettingPublishCodeWyzeScreenTime,
        ICSettingPublishCodeWyzeQueryBind,
        ICSettingPublishCodeWyzeBind,
        ICSettingPublishCodeWyzeDelAllUser,
        ICSettingPublishCodeWyzeDeleteUser,
        ICSettingPublishCodeWyzeUpdateUser,
        ICSettingPublishCodeWyzeChangeUser,
        ICSettingPublishCodeWyzeWakeUp,
        ICSettingPublishCodeWyzeStartScanWiFi,
        ICSettingPublishCodeWyzeStopScanWiFi,
        ICSettingPublishCodeWyzeConfigWiFi,
        ICSettingPublishCodeWyzeHello,
        ICSettingPublishCodeWyzePower,
        ICSettingPublishCodeWyzeShowPages,
        ICSettingPublishCodeWyzeReset,
        ICSettingPublishCodeWyzeStartUpgrade
    }
}
