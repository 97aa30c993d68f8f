// Stand-in for the Paper API: an entity's value of one attribute; no modifiers, so value = base.
package org.bukkit.attribute;

public class AttributeInstance {

    private double base;

    public AttributeInstance(double base) {
        this.base = base;
    }

    public double getBaseValue() {
        return base;
    }

    public void setBaseValue(double base) {
        this.base = base;
    }

    public double getValue() {
        return base;
    }
}
