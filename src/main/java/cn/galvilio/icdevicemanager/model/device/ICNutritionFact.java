package cn.galvilio.icdevicemanager.model.device;

/**
 * One nutrient of a food: its type code and its value.
 */
public class ICNutritionFact {
    public int type;
    public float value;
}
