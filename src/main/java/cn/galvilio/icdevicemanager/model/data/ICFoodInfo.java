/*
 * Holds a food index and a food id as two public integer fields, with accessors, a field-by-field
 * copy through clone, and a text form.
 */
package cn.galvilio.icdevicemanager.model.data;

public class ICFoodInfo implements Cloneable {

    public int  foodIndex;
    public int  foodId;

    @Override
    protected ICFoodInfo clone() throws CloneNotSupportedException
    {
        // The class implements Cloneable, so Object.clone makes a shallow copy and does not throw
        // here; the catch only prints a trace and then falls through to return null.
        try
        {
            // 直接调用超类Object的clone()方法
            return (ICFoodInfo) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public long getFoodIndex() {
        return foodIndex;
    }

    public void setFoodIndex(int foodIndex) {
        this.foodIndex = foodIndex;
    }

    public long getFoodId() {
        return foodId;
    }

    public void setFoodId(int foodId) {
        this.foodId = foodId;
    }

    @Override
    public String toString() {
        return "ICFoodInfo{" +
                "foodIndex=" + foodIndex +
                ", foodId=" + foodId +
                '}';
    }
}
