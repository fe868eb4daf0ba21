package cn.galvilio.icdevicemanager.common;

import static org.junit.Assert.assertEquals;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSexType;

import org.junit.Test;

/**
 * Sun et al. 2003, fat-free mass from height H (cm), weight W (kg) and impedance R (ohm):
 * men   FFM = -10.678 + 0.652 H²/R + 0.262 W + 0.015 R
 * women FFM =  -9.529 + 0.696 H²/R + 0.168 W + 0.016 R
 * body fat % = (W - FFM) / W * 100; BMI = W / (H/100)².
 * For H 180, W 80, R 500: H²/R = 64.8, BMI = 80 / 3.24 = 24.69;
 * men   FFM = -10.678 + 42.2496 + 20.96 + 7.5 = 60.0316, fat = 19.9684 / 80 = 24.96 %;
 * women FFM =  -9.529 + 45.1008 + 13.44 + 8.0 = 57.0118, fat = 22.9882 / 80 = 28.74 %.
 */
public class ICAlgorithmManagerTest {

    private static ICWeightData calc(ICSexType sex, double imp) {
        ICUserInfo user = new ICUserInfo();
        user.height = 180;
        user.sex = sex;
        ICWeightData data = new ICWeightData();
        data.weight_kg = 80;
        data.imp = imp;
        ICAlgorithmManager.calc(user, data);
        return data;
    }

    @Test
    public void bmiAndSunBodyFatByHandWithImpedanceBmiOnlyWithout() {
        ICWeightData male = calc(ICSexType.ICSexTypeMale, 500);
        ICWeightData female = calc(ICSexType.ICSexTypeFemal, 500);
        assertEquals(24.7, male.bmi, 1e-9);
        assertEquals(25.0, male.bodyFatPercent, 1e-9);
        assertEquals(24.7, female.bmi, 1e-9);
        assertEquals(28.7, female.bodyFatPercent, 1e-9);

        ICWeightData noImpedance = calc(ICSexType.ICSexTypeMale, 0);
        assertEquals(24.7, noImpedance.bmi, 1e-9);
        assertEquals(0, noImpedance.bodyFatPercent, 0);
    }
}
