/*
 * Holds a scale's capabilities and measurement settings as public fields with matching getters and
 * setters. These cover user and battery limits, two ICBFAType values, supported weight units,
 * impedance electrode and precision settings, enable and support flags for heart rate, balance and
 * gravity, kg and lb divisions, sound settings, function and UI item lists, and a certificate
 * version. No method checks a value or keeps two fields in step, so an enable flag can be true
 * while the matching support flag is false. Apart from the accessors, clone() is the only method,
 * and it adds no copying of its own.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

public class ICScaleDeviceInfo extends ICDeviceInfo implements Cloneable {
    /**
     * 最大支持用户
     */
    public int maxUserCount;
    /**
     * 电池电压类型
     */
    public int batteryType;
    /**
     * 体脂类型
     */
    public ICConstant.ICBFAType bfaType;

    /**
     * Has no initializer, so like the other int fields it reads 0 until set; no code here
     * interprets the value.
     */
    public int bfDataCalcType;
    /**
     * 是否支持公斤
     */
    public boolean isSupportUnitKg;
    /**
     * 是否支持磅
     */
    public boolean isSupportUnitLb;
    /**
     * 是否支持英石
     */
    public boolean isSupportUnitStLb;
    /**
     * 是否支持斤
     */
    public boolean isSupportUnitJin;
    /**
     * 阻抗电极
     */
    public int pole;
    /**
     * 阻抗类型
     */
    public int impendenceType;
    /**
     * 阻抗电性类型
     */
    public int impendenceProperty;
    /**
     * 是否开启阻抗测量
     */
    public boolean enableMeasureImpendence;
    /**
     * 是否开启心率测量
     */
    public boolean enableMeasureHr;
    /**
     * 是否开启受力平衡测量
     */
    public boolean enableMeasureBalance;
    /**
     * 是否开启重力加速度测量
     */
    public boolean enableMeasureGravity;


    /**
     * Null until set; the getter returns the stored reference itself, not a copy.
     */
    public ICScaleSoundSettingData icScaleSoundSettingData;

    /**
     * Kept separately from bfaType; no code here copies one into the other or falls back from one
     * to the other.
     */
    public ICConstant.ICBFAType bfaType2;
    /**
     * 是否支持换极
     */
    public boolean isSupportChangePole;
    /**
     * 阻抗数量
     */
    public int impendenceCount;
    /**
     * 阻抗精度
     */
    public int impendencePrecision;
    /**
     * 是否支持心率
     */
    public boolean isSupportHr;
    /**
     * 磅刻度
     */
    public int lb_scale_division;
    /**
     * 公斤刻度
     */
    public int kg_scale_division;
    /**
     * 是否支持重力加速度
     */
    public boolean isSupportGravity;
    /**
     * 是否支持受力平衡
     */
    public boolean isSupportBalance;
    /**
     * 是否支持离线测量
     */
    public boolean isSupportOffline;
    /**
     * 是否支持远程升级
     */
    public boolean isSupportOTA;
    /**
     * 是否支持用户同步
     */
    public boolean isSupportUserInfo;

    /**
     * Unlike the kitchen class's field of the same name, this list holds ICDeviceFunction values
     * rather than integer codes and starts null, so callers must check it before iterating.
     */
    public List<ICConstant.ICDeviceFunction> supportFuns;

    /**
     * 支持页面显示项目
     */
    public List<ICConstant.ICScaleUIItem> listSupportUIItem;

    /**
     * Starts false, and bean-style lookup sees it as property settingUpdateUsers because of the
     * isSettingUpdateUsers and setSettingUpdateUsers names.
     */
    public boolean isSettingUpdateUsers;

    /**
     * 是否开启婴儿模式
     */
    public boolean enableBabyMode;

    /**
     * Reads 0 until set, and 0 is also a value the setter can store, so this field alone cannot
     * tell unset from set to 0.
     */
    public int httpsCertificateVer;

    /**
     * The override compiles without catching CloneNotSupportedException, so the inherited clone
     * declares none. The cast only narrows the result to this type. Because this method copies
     * nothing itself, the inherited clone decides whether the two lists and the sound settings
     * object are shared with the copy.
     */
    @Override
    public ICScaleDeviceInfo clone() {
        return (ICScaleDeviceInfo)super.clone();
    }

    /**
     * These accessor names keep the field's underscores, so bean-style property lookup sees
     * kg_scale_division and lb_scale_division rather than camel-case names.
     */
    public int getKg_scale_division() {
        return kg_scale_division;
    }

    public void setKg_scale_division(int kg_scale_division) {
        this.kg_scale_division = kg_scale_division;
    }

    public int getLb_scale_division() {
        return lb_scale_division;
    }

    public void setLb_scale_division(int lb_scale_division) {
        this.lb_scale_division = lb_scale_division;
    }

    /**
     * With getter isSupportHr and setter setSupportHr, bean-style lookup exposes the property
     * supportHr, not isSupportHr. The same holds for every other isSupport field with its accessor
     * pair.
     */
    public boolean isSupportHr() {
        return isSupportHr;
    }

    public void setSupportHr(boolean supportHr) {
        isSupportHr = supportHr;
    }

    public boolean isSupportGravity() {
        return isSupportGravity;
    }

    public void setSupportGravity(boolean supportGravity) {
        isSupportGravity = supportGravity;
    }

    public boolean isSupportBalance() {
        return isSupportBalance;
    }

    public void setSupportBalance(boolean supportBalance) {
        isSupportBalance = supportBalance;
    }

    public boolean isSupportOTA() {
        return isSupportOTA;
    }

    public void setSupportOTA(boolean supportOTA) {
        isSupportOTA = supportOTA;
    }

    public boolean isSupportOffline() {
        return isSupportOffline;
    }

    public void setSupportOffline(boolean supportOffline) {
        isSupportOffline = supportOffline;
    }

    public int getBfDataCalcType() {
        return bfDataCalcType;
    }

    public void setBfDataCalcType(int bfDataCalcType) {
        this.bfDataCalcType = bfDataCalcType;
    }

    public boolean isSupportUserInfo() {
        return isSupportUserInfo;
    }

    public void setSupportUserInfo(boolean supportUserInfo) {
        isSupportUserInfo = supportUserInfo;
    }

    public int getMaxUserCount() {
        return maxUserCount;
    }

    /**
     * No bound or sign check: any int, including 0 or a negative, is stored as given.
     */
    public void setMaxUserCount(int maxUserCount) {
        this.maxUserCount = maxUserCount;
    }

    public int getBatteryType() {
        return batteryType;
    }

    public void setBatteryType(int batteryType) {
        this.batteryType = batteryType;
    }

    public ICConstant.ICBFAType getBfaType() {
        return bfaType;
    }

    public void setBfaType(ICConstant.ICBFAType bfaType) {
        this.bfaType = bfaType;
    }

    public boolean isSupportUnitKg() {
        return isSupportUnitKg;
    }

    public void setSupportUnitKg(boolean supportUnitKg) {
        isSupportUnitKg = supportUnitKg;
    }

    public boolean isSupportUnitLb() {
        return isSupportUnitLb;
    }

    public void setSupportUnitLb(boolean supportUnitLb) {
        isSupportUnitLb = supportUnitLb;
    }

    public boolean isSupportUnitStLb() {
        return isSupportUnitStLb;
    }

    public void setSupportUnitStLb(boolean supportUnitStLb) {
        isSupportUnitStLb = supportUnitStLb;
    }

    public boolean isSupportUnitJin() {
        return isSupportUnitJin;
    }

    public void setSupportUnitJin(boolean supportUnitJin) {
        isSupportUnitJin = supportUnitJin;
    }

    public int getPole() {
        return pole;
    }

    public void setPole(int pole) {
        this.pole = pole;
    }

    public int getImpendenceType() {
        return impendenceType;
    }

    public void setImpendenceType(int impendenceType) {
        this.impendenceType = impendenceType;
    }

    public int getImpendenceProperty() {
        return impendenceProperty;
    }

    public void setImpendenceProperty(int impendenceProperty) {
        this.impendenceProperty = impendenceProperty;
    }

    /**
     * The enable flags are separate from the isSupport flags, and setting one never changes the
     * other, so a caller that needs them consistent must set both.
     */
    public boolean isEnableMeasureImpendence() {
        return enableMeasureImpendence;
    }

    public void setEnableMeasureImpendence(boolean enableMeasureImpendence) {
        this.enableMeasureImpendence = enableMeasureImpendence;
    }

    public boolean isEnableMeasureHr() {
        return enableMeasureHr;
    }

    public void setEnableMeasureHr(boolean enableMeasureHr) {
        this.enableMeasureHr = enableMeasureHr;
    }

    public boolean isEnableMeasureBalance() {
        return enableMeasureBalance;
    }

    public void setEnableMeasureBalance(boolean enableMeasureBalance) {
        this.enableMeasureBalance = enableMeasureBalance;
    }

    public boolean isEnableMeasureGravity() {
        return enableMeasureGravity;
    }

    public void setEnableMeasureGravity(boolean enableMeasureGravity) {
        this.enableMeasureGravity = enableMeasureGravity;
    }

    public ICScaleSoundSettingData getIcScaleSoundSettingData() {
        return icScaleSoundSettingData;
    }

    public void setIcScaleSoundSettingData(ICScaleSoundSettingData icScaleSoundSettingData) {
        this.icScaleSoundSettingData = icScaleSoundSettingData;
    }

    public ICConstant.ICBFAType getBfaType2() {
        return bfaType2;
    }

    public void setBfaType2(ICConstant.ICBFAType bfaType2) {
        this.bfaType2 = bfaType2;
    }

    public boolean isSupportChangePole() {
        return isSupportChangePole;
    }

    public void setSupportChangePole(boolean supportChangePole) {
        isSupportChangePole = supportChangePole;
    }

    public int getImpendenceCount() {
        return impendenceCount;
    }

    public void setImpendenceCount(int impendenceCount) {
        this.impendenceCount = impendenceCount;
    }

    public int getImpendencePrecision() {
        return impendencePrecision;
    }

    public void setImpendencePrecision(int impendencePrecision) {
        this.impendencePrecision = impendencePrecision;
    }

    public List<ICConstant.ICDeviceFunction> getSupportFuns() {
        return supportFuns;
    }

    /**
     * Stores the caller's list reference, so later changes to that list appear here; passing null
     * puts the field back to its initial unset state.
     */
    public void setSupportFuns(List<ICConstant.ICDeviceFunction> supportFuns) {
        this.supportFuns = supportFuns;
    }

    public List<ICConstant.ICScaleUIItem> getListSupportUIItem() {
        return listSupportUIItem;
    }

    public void setListSupportUIItem(List<ICConstant.ICScaleUIItem> listSupportUIItem) {
        this.listSupportUIItem = listSupportUIItem;
    }

    public boolean isSettingUpdateUsers() {
        return isSettingUpdateUsers;
    }

    public void setSettingUpdateUsers(boolean settingUpdateUsers) {
        isSettingUpdateUsers = settingUpdateUsers;
    }

    public boolean isEnableBabyMode() {
        return enableBabyMode;
    }

    public void setEnableBabyMode(boolean enableBabyMode) {
        this.enableBabyMode = enableBabyMode;
    }

    public int getHttpsCertificateVer() {
        return httpsCertificateVer;
    }

    public void setHttpsCertificateVer(int httpsCertificateVer) {
        this.httpsCertificateVer = httpsCertificateVer;
    }
}
