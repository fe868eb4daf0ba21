/*
 * Holds one day's nutrient intakes, given by month and day, as a list of ICRNIData.
 */
package cn.galvilio.icdevicemanager.model.device;

import java.util.ArrayList;
import java.util.List;

/**
 * The nutrient intakes of one day.
 */
public class ICRNIHistoryData {
    public int month;
    public int day;
    public List<ICRNIData> rnis = new ArrayList<>();

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * Returns the list itself, not a copy, so adding to the result changes this day.
     */
    public List<ICRNIData> getRnis() {
        return rnis;
    }
}
