/*
 * Groups the enums that workers, their callers and the models share. Where an ordinal is a device
 * code (wifi mode, sex, people type), reordering or inserting constants changes what is sent.
 * ICWeightUnit and ICKitchenScaleUnit carry explicit codes instead, and ICKitchenScaleUnit can
 * turn a code back into a constant.
 */
package cn.galvilio.icdevicemanager.model.other;

/**
 * Enums shared by the workers, their callers and the models.
 */
public class ICConstant {

    public enum ICSDKMode {
        ICSDKModeDefault
    }

    public enum ICDeviceType {
    }

    public enum ICDeviceSubType {
    }

    public enum ICDeviceFunction {
    }

    public enum ICScaleUIItem {
    }

    public enum ICDeviceCommunicationType {
        ICDeviceCommunicationTypeConnect,
        ICDeviceCommunicationTypeBroadcast
    }

    public enum ICDeviceConnectState {
        ICDeviceConnectStateConnected,
        ICDeviceConnectStateDisconnected
    }

    public enum ICBleState {
        ICBleStatePoweredOff,
        ICBleStatePoweredOn
    }

    /**
     * In the kitchen test these come back through onSettingCallBack. FunctionIsNotSupport answers
     * a request the scale has no feature for, and WaitLastTaskOver answers a second file sent
     * while one is in flight.
     */
    public enum ICSettingCallBackCode {
        ICSettingCallBackCodeSuccess,
        ICSettingCallBackCodeFailed,
        ICSettingCallBackCodeFunctionIsNotSupport,
        ICSettingCallBackCodeInvalidParameter,
        ICSettingCallBackCodeWaitLastTaskOver
    }

    public enum ICUpgradeStatus {
        ICUpgradeStatusSuccess,
        ICUpgradeStatusFileDownloading,
        ICUpgradeStatusUpgrading,
        ICUpgradeStatusFail,
        ICUpgradeStatusFailNotSupport
    }

    public enum ICMeasureStep {
        ICMeasureStepAdcStart,
        ICMeasureStepMeasureWeightData,
        ICMeasureStepMeasureOver
    }

    public enum ICBFAType {
        ICBFATypeUnknown,
        ICBFATypeWLA36
    }

    /**
     * The ordinal is the mode code sent to the kitchen scale.
     */
    public enum ICConfigWifiMode {
        /**
         * Default has ordinal 0, the mode the kitchen test finds in the scale's Wi-Fi config
         * packet when joining a network.
         */
        ICConfigWifiModeDefault,
        ICConfigWifiModeStartScan,
        ICConfigWifiModeStopScan
    }

    public enum ICSendDataType {
        ICSendDataTypeNickName,
        ICSendDataTypeFoodIcon
    }

    /**
     * The body scale's sex code 1 is the ordinal of male.
     */
    public enum ICSexType {
        /**
         * Unknown takes ordinal 0, which puts male on 1 and female on 2.
         */
        ICSexTypeUnknown,
        ICSexTypeMale,
        ICSexTypeFemal
    }

    /**
     * The ordinal is the athlete-mode code: 0 normal, 1 sportsman.
     */
    public enum ICPeopleType {
        ICPeopleTypeNormal,
        ICPeopleTypeSportman
    }

    public enum ICWeightUnit {
        /**
         * The codes match the ordinals here, but getValue is what carries the code, so a new
         * constant needs its own value.
         */
        ICWeightUnitKg(0),
        ICWeightUnitLb(1);

        private final int value;

        ICWeightUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The codes are the unit codes of the kitchen scale's weight packets.
     */
    public enum ICKitchenScaleUnit {
        /**
         * Oz is code 3, the param the kitchen worker sends when the unit is set to ounces.
         */
        ICKitchenScaleUnitG(0),
        ICKitchenScaleUnitMl(1),
        ICKitchenScaleUnitLb(2),
        ICKitchenScaleUnitOz(3),
        ICKitchenScaleUnitMg(4),
        ICKitchenScaleUnitMlMilk(5),
        ICKitchenScaleUnitFlOzWater(6),
        ICKitchenScaleUnitFlOzMilk(7);

        private final int value;

        ICKitchenScaleUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Null for a code no unit has.
         */
        public static ICKitchenScaleUnit value(int value) {
            // Searches all eight constants in turn: value(3) gives Oz, while value(8) or any
            // negative code gives null, so callers must check the result.
            for (ICKitchenScaleUnit unit : values()) {
                if (unit.value == value) {
                    return unit;
                }
            }
            return null;
        }
    }
}
