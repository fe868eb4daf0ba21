/*
 * Holds one stored body-scale weighing: the user and time, the weight in several units with their
 * precisions and scale divisions, heart rate, electrodes, impedance values and body-fat type.
 * clone makes a shallow copy, so the copy shares the impedances list.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * A weighing the body scale stored while no phone was connected.
 */
public class ICWeightHistoryData implements Cloneable {
    public long userId;
    public long time;
    public int weight_g;
    public double weight_kg;
    public double weight_lb;
    public int weight_st;
    public double weight_st_lb;
    public int precision_kg;
    public int precision_lb;
    public int precision_st_lb;
    public int kg_scale_division;
    public int lb_scale_division;
    public int hr;
    public int electrode;
    public double imp;
    public List<Double> impendences;
    public ICConstant.ICBFAType bfa_type;

    @Override
    public ICWeightHistoryData clone() {
        // The class implements Cloneable, so CloneNotSupportedException cannot occur here, and
        // AssertionError marks a path that should never run.
        try {
            return (ICWeightHistoryData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
