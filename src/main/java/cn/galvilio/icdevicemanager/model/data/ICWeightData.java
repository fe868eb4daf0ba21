package cn.galvilio.icdevicemanager.model.data;

/**
 * A body scale measurement: the weight the scale reports, its state, and the body composition
 * ICAlgorithmManager.calc adds to a final one.
 */
public class ICWeightData extends ICWeightHistoryData {
    public boolean isStabilized;
    public int state;
    public boolean isSupportHR;
    public double bmi;
    public double bodyFatPercent;

    @Override
    public ICWeightData clone() {
        return (ICWeightData) super.clone();
    }
}
