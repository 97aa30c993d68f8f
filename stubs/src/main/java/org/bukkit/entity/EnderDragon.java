// Stand-in for the Paper API: the Ender Dragon, with health, a max-health attribute and body parts.
package org.bukkit.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.DragonBattle;
import org.bukkit.event.entity.EntityDeathEvent;

public class EnderDragon extends Entity {

    private static final double VANILLA_HEALTH = 200.0;

    private final AttributeInstance maxHealth = new AttributeInstance(VANILLA_HEALTH);
    private final Set<ComplexEntityPart> parts = new LinkedHashSet<>();
    private double health = VANILLA_HEALTH;
    private boolean died;

    public EnderDragon(Location at) {
        super(at);
        for (String part : new String[] {"head", "body", "tail"}) {
            parts.add(new ComplexEntityPart(this, part));
        }
    }

    public Set<ComplexEntityPart> getParts() {
        return Set.copyOf(parts);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    public double getHealth() {
        return health;
    }

    /**
     * Throws outside 0..max health, as the server does. At 0 the dragon dies: EntityDeathEvent,
     * then it is removed and its battle counts as won.
     */
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue()
                    + ", not " + health);
        }
        this.health = health;
        if (health == 0 && !died) {
            died = true;
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
            remove();
            DragonBattle battle = getWorld().getEnderDragonBattle();
            if (battle != null) {
                battle.setPreviouslyKilled(true);
            }
        }
    }

    @Override
    public boolean isDead() {
        return died || super.isDead();
    }
}
