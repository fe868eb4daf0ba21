package cn.galvilio.icdevicemanager.common;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * Body composition from a weighing.
 */
public class ICAlgorithmManager {

    /**
     * Writes the BMI (kg/m², one decimal) and, when the weighing has an impedance, the body fat
     * percentage (one decimal) into the weight data. Fat-free mass follows the bioelectrical
     * impedance equations of Sun et al. (2003), from height (cm), weight (kg), impedance (ohm) and
     * sex. Without a height the BMI stays 0; without an impedance the body fat stays 0.
     */
    public static void calc(ICUserInfo user, ICWeightData weightData) {
        double weight = weightData.weight_kg;
        double height = user.height;
        weightData.bmi = 0;
        weightData.bodyFatPercent = 0;
        if (height <= 0 || weight <= 0) {
            return;
        }
        weightData.bmi = round1(weight / Math.pow(height / 100.0, 2));
        double imp = weightData.imp;
        if (imp <= 0) {
            return;
        }
        double ffm;
        if (user.sex == ICConstant.ICSexType.ICSexTypeFemal) {
            ffm = -9.529 + 0.696 * height * height / imp + 0.168 * weight + 0.016 * imp;
        } else {
            ffm = -10.678 + 0.652 * height * height / imp + 0.262 * weight + 0.015 * imp;
        }
        double fat = (weight - ffm) / weight * 100;
        weightData.bodyFatPercent = round1(Math.max(0, Math.min(fat, 100)));
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
