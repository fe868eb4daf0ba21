/*
 * Carries one kitchen-scale reading: the same quantity in several units, one precision per unit,
 * stability, sign and tare flags, the unit and unit type, a timestamp, and user and food ids.
 * Every field is public and mutable, so the getters and setters are only one of two routes to the
 * same state. clone takes a shallow snapshot of a reading, and toString prints every field for
 * logging.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class ICKitchenScaleData implements Cloneable  {

    public boolean isStabilized;               // 是否稳定
    /**
     * value_mg and value_lb are the only int value fields; every other unit value is a double, so
     * only these two cannot hold a fractional reading.
     */
    public int value_mg;
    public double value_g ;
    public double value_ml;
    public double value_ml_milk;
    public double value_oz;
    /**
     * Because value_lb is an int and value_lb_oz a double, any fractional part of a pound-based
     * reading can only be kept in value_lb_oz; setValue_lb also accepts only an int.
     */
    public int value_lb ;
    public double value_lb_oz ;
    public double value_fl_oz;
    public double value_fl_oz_uk;
    public double value_fl_oz_milk ;
    public double value_fl_oz_milk_uk ;

    public long time;
    /**
     * userId and foodId start at 0, so a reading whose ids are never set reports 0 for both, in
     * the getters and in toString alike.
     */
    public int userId = 0;
    public int foodId = 0;
    /**
     * precision has no initializer, but as an int field it still starts at 0, like the per-unit
     * precision fields below; nothing in this class links its value to theirs.
     */
    public int precision;
    /**
     * Each per-unit precision starts at 0 and is set on its own; no code here keeps it in step
     * with the matching value field, so changing a value leaves its precision as it was.
     */
    public int precision_g = 0;
    public int precision_ml = 0;
    public int precision_lboz = 0;
    public int precision_oz = 0;
    public int precision_ml_milk = 0;
    public int precision_floz_us = 0;
    public int precision_floz_uk = 0;
    public int precision_floz_milk_us = 0;
    public int precision_floz_milk_uk = 0;
    /**
     * unitType is an int kept beside the enum field unit; neither setter updates the other, so a
     * caller that reads both must set both.
     */
    public int unitType;
    /**
     * Both flags are Boolean wrappers with no initializer, so they stay null until set;
     * getNegative and getTare return that null, and unboxing it into a boolean throws
     * NullPointerException.
     */
    public Boolean isNegative ;                // 是否为负重
    public Boolean isTare ;                    // 是否皮重
    public ICConstant.ICKitchenScaleUnit unit;
    /**
     * A primitive flag, so it reads false until setConfirm is called.
     */
    public boolean isConfirm;

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public boolean isStabilized() {
        return isStabilized;
    }

    public void setStabilized(boolean stabilized) {
        isStabilized = stabilized;
    }

    public double getValue_g() {
        return value_g;
    }

    public void setValue_g(double value_g) {
        this.value_g = value_g;
    }

    public double getValue_ml() {
        return value_ml;
    }

    public void setValue_ml(double value_ml) {
        this.value_ml = value_ml;
    }

    public int getValue_lb() {
        return value_lb;
    }

    public void setValue_lb(int value_lb) {
        this.value_lb = value_lb;
    }

    public double getValue_lb_oz() {
        return value_lb_oz;
    }

    public void setValue_lb_oz(double value_lb_oz) {
        this.value_lb_oz = value_lb_oz;
    }

    public double getValue_fl_oz() {
        return value_fl_oz;
    }

    public void setValue_fl_oz(double value_fl_oz) {
        this.value_fl_oz = value_fl_oz;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public ICConstant.ICKitchenScaleUnit getUnit() {
        return unit;
    }

    public void setUnit(ICConstant.ICKitchenScaleUnit unit) {
        this.unit = unit;
    }

    public int getValue_mg() {
        return value_mg;
    }

    public void setValue_mg(int value_mg) {
        this.value_mg = value_mg;
    }

    public double getValue_ml_milk() {
        return value_ml_milk;
    }

    public void setValue_ml_milk(double value_ml_milk) {
        this.value_ml_milk = value_ml_milk;
    }

    public double getValue_oz() {
        return value_oz;
    }

    public void setValue_oz(double value_oz) {
        this.value_oz = value_oz;
    }

    public double getValue_fl_oz_uk() {
        return value_fl_oz_uk;
    }

    public void setValue_fl_oz_uk(double value_fl_oz_uk) {
        this.value_fl_oz_uk = value_fl_oz_uk;
    }

    public double getValue_fl_oz_milk() {
        return value_fl_oz_milk;
    }

    public void setValue_fl_oz_milk(double value_fl_oz_milk) {
        this.value_fl_oz_milk = value_fl_oz_milk;
    }

    public double getValue_fl_oz_milk_uk() {
        return value_fl_oz_milk_uk;
    }

    public void setValue_fl_oz_milk_uk(double value_fl_oz_milk_uk) {
        this.value_fl_oz_milk_uk = value_fl_oz_milk_uk;
    }

    public int getPrecision_g() {
        return precision_g;
    }

    public void setPrecision_g(int precision_g) {
        this.precision_g = precision_g;
    }

    public int getPrecision_ml() {
        return precision_ml;
    }

    public void setPrecision_ml(int precision_ml) {
        this.precision_ml = precision_ml;
    }

    public int getPrecision_lboz() {
        return precision_lboz;
    }

    public void setPrecision_lboz(int precision_lboz) {
        this.precision_lboz = precision_lboz;
    }

    public int getPrecision_oz() {
        return precision_oz;
    }

    public void setPrecision_oz(int precision_oz) {
        this.precision_oz = precision_oz;
    }

    public int getPrecision_ml_milk() {
        return precision_ml_milk;
    }

    public void setPrecision_ml_milk(int precision_ml_milk) {
        this.precision_ml_milk = precision_ml_milk;
    }

    public int getPrecision_floz_us() {
        return precision_floz_us;
    }

    public void setPrecision_floz_us(int precision_floz_us) {
        this.precision_floz_us = precision_floz_us;
    }

    public int getPrecision_floz_uk() {
        return precision_floz_uk;
    }

    public void setPrecision_floz_uk(int precision_floz_uk) {
        this.precision_floz_uk = precision_floz_uk;
    }

    public int getPrecision_floz_milk_us() {
        return precision_floz_milk_us;
    }

    public void setPrecision_floz_milk_us(int precision_floz_milk_us) {
        this.precision_floz_milk_us = precision_floz_milk_us;
    }

    public int getPrecision_floz_milk_uk() {
        return precision_floz_milk_uk;
    }

    public void setPrecision_floz_milk_uk(int precision_floz_milk_uk) {
        this.precision_floz_milk_uk = precision_floz_milk_uk;
    }

    public Boolean getNegative() {
        return isNegative;
    }

    public void setNegative(Boolean negative) {
        isNegative = negative;
    }

    public Boolean getTare() {
        return isTare;
    }

    public void setTare(Boolean tare) {
        isTare = tare;
    }

    /**
     * Widens Object.clone to public and drops the checked exception from the signature. Primitive
     * fields are copied by value, while isNegative, isTare and unit are copied as references, so
     * the copy and the original point to the same wrapper and enum objects.
     */
    @Override
    public ICKitchenScaleData clone()
    {
        try {
            // 直接调用超类Object的clone()方法
            return (ICKitchenScaleData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Since the class implements Cloneable, this branch is not reached by Object.clone; if
            // it were, the method would print a trace and return null instead of a copy.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // String concatenation turns a null isNegative, isTare or unit into the text null instead
        // of throwing, so a partly filled reading can still be logged.
        return "ICKitchenScaleData{" +
                "isStabilized=" + isStabilized +
                ", value_mg=" + value_mg +
                ", value_g=" + value_g +
                ", value_ml=" + value_ml +
                ", value_ml_milk=" + value_ml_milk +
                ", value_oz=" + value_oz +
                ", value_lb=" + value_lb +
                ", value_lb_oz=" + value_lb_oz +
                ", value_fl_oz=" + value_fl_oz +
                ", value_fl_oz_uk=" + value_fl_oz_uk +
                ", value_fl_oz_milk=" + value_fl_oz_milk +
                ", value_fl_oz_milk_uk=" + value_fl_oz_milk_uk +
                ", time=" + time +
                ", userId=" + userId +
                ", foodId=" + foodId +
                ", precision=" + precision +
                ", precision_g=" + precision_g +
                ", precision_ml=" + precision_ml +
                ", precision_lboz=" + precision_lboz +
                ", precision_oz=" + precision_oz +
                ", precision_ml_milk=" + precision_ml_milk +
                ", precision_floz_us=" + precision_floz_us +
                ", precision_floz_uk=" + precision_floz_uk +
                ", precision_floz_milk_us=" + precision_floz_milk_us +
                ", precision_floz_milk_uk=" + precision_floz_milk_uk +
                ", unitType=" + unitType +
                ", isNegative=" + isNegative +
                ", isTare=" + isTare +
                ", unit=" + unit +
                ", isConfirm=" + isConfirm +
                '}';
    }

    public boolean getConfirm() {
        return isConfirm;
    }

    public void setConfirm(boolean confirm) {
        isConfirm = confirm;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getFoodId() {
        return foodId;
    }

    public void setFoodId(int foodId) {
        this.foodId = foodId;
    }
}
