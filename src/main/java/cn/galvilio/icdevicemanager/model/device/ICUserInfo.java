/*
 * Holds the user a worker serves. The defaults are male, normal people type, kilograms, grams and
 * impedance measuring switched on. clone gives a shallow copy.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * The user a worker measures and sends to the scale.
 */
public class ICUserInfo implements Cloneable {
    public long userId;
    public int userIndex;
    public String nickName;
    public int height;
    public double weight;
    public int age;
    public ICConstant.ICSexType sex = ICConstant.ICSexType.ICSexTypeMale;
    public ICConstant.ICPeopleType peopleType = ICConstant.ICPeopleType.ICPeopleTypeNormal;
    public boolean enableMeasureImpendence = true;
    public double lastImpedance;
    public int targetType;
    public double startWeight;
    public double targetWeight;
    public int headType;
    public int headTypeSequence;
    public ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.ICWeightUnitKg;
    public ICConstant.ICKitchenScaleUnit kitchenUnit = ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitG;
    public ICConstant.ICBFAType bfaType;
    /**
     * Starts empty. The kitchen test shows the worker sending these intakes to the scale along
     * with the user id.
     */
    public List<ICRNIData> rniList = new ArrayList<>();

    @Override
    public ICUserInfo clone() {
        try {
            // Object.clone copies fields one by one, so the clone and the original share one
            // rniList, and an intake added through either shows in both.
            return (ICUserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
