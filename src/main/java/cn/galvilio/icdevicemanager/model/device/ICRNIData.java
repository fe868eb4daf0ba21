package cn.galvilio.icdevicemanager.model.device;

/**
 * A recommended nutrient intake: the type, the amount taken, the maximum and the progress.
 */
public class ICRNIData {
    public int type;
    public float current;
    public float max;
    public float progress;

    public int getType() {
        return type;
    }

    public float getCurrent() {
        return current;
    }

    public float getMax() {
        return max;
    }

    public float getProgress() {
        return progress;
    }
}
