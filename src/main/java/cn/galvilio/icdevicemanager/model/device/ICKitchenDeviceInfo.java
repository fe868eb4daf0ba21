/*
 * Holds a kitchen device's reported capabilities: two integer code lists, a history count, three
 * image format settings, a sound flag and three food image sizes. Each is a public field that also
 * has a plain getter and setter. Nothing here validates or links the fields, so writing a field
 * directly has the same effect as calling its setter.
 */
package cn.galvilio.icdevicemanager.model.device;

import java.util.ArrayList;
import java.util.List;

public class ICKitchenDeviceInfo extends ICDeviceInfo implements Cloneable {
    /**
     * Starts as an empty list rather than null, until a setter replaces it. The getter hands out
     * this same list, so adding to the returned list changes this object; supportDataTypes behaves
     * the same way.
     */
    public List<Integer> supportFuns = new ArrayList<>();
    public List<Integer> supportDataTypes = new ArrayList<>();
    public int historyCount = 0;
    /**
     * The three image fields start at -1, while historyCount and the food image sizes start at 0;
     * no code here reads or range-checks any of them.
     */
    public int imageEndian = -1;
    public int imageDirection = -1;
    public int imageColorDepth = -1;
    public boolean isSoundSwitch = false;
    public int foodImageWidth = 0;
    public int foodImageHeight = 0;
    public int foodNameHeight = 0;

    public int getFoodImageWidth() {
        return foodImageWidth;
    }

    public void setFoodImageWidth(int foodImageWidth) {
        this.foodImageWidth = foodImageWidth;
    }

    public int getFoodImageHeight() {
        return foodImageHeight;
    }

    public void setFoodImageHeight(int foodImageHeight) {
        this.foodImageHeight = foodImageHeight;
    }

    public int getFoodNameHeight() {
        return foodNameHeight;
    }

    public void setFoodNameHeight(int foodNameHeight) {
        this.foodNameHeight = foodNameHeight;
    }

    /**
     * Because the field shares this name and the setter is setSoundSwitch, bean-style property
     * lookup sees this pair as soundSwitch, not isSoundSwitch.
     */
    public boolean isSoundSwitch() {
        return isSoundSwitch;
    }

    public void setSoundSwitch(boolean soundSwitch) {
        isSoundSwitch = soundSwitch;
    }

    public int getImageColorDepth() {
        return imageColorDepth;
    }

    public void setImageColorDepth(int imageColorDepth) {
        this.imageColorDepth = imageColorDepth;
    }

    public int getImageDirection() {
        return imageDirection;
    }

    public void setImageDirection(int imageDirection) {
        this.imageDirection = imageDirection;
    }

    public int getImageEndian() {
        return imageEndian;
    }

    public void setImageEndian(int imageEndian) {
        this.imageEndian = imageEndian;
    }

    public List<Integer> getSupportFuns() {
        return supportFuns;
    }

    /**
     * Stores the caller's list reference as is, so later changes the caller makes to that list
     * show here, and null is accepted.
     */
    public void setSupportFuns(List<Integer> supportFuns) {
        this.supportFuns = supportFuns;
    }

    public List<Integer> getSupportDataTypes() {
        return supportDataTypes;
    }

    public void setSupportDataTypes(List<Integer> supportDataTypes) {
        this.supportDataTypes = supportDataTypes;
    }

    public int getHistoryCount() {
        return historyCount;
    }

    public void setHistoryCount(int historyCount) {
        this.historyCount = historyCount;
    }
}
