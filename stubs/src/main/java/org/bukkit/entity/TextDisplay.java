// Stand-in for the Paper API: floating text; the console's entities verb prints it.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

public class TextDisplay extends Display {

    public enum TextAlignment {
        CENTER, LEFT, RIGHT
    }

    private Component text = Component.empty();

    public TextDisplay(Location at) {
        super(at);
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    /**
     * These are ignored here, while Paper stores shadow, see-through and alignment and renders
     * them.
     */
    public void setShadowed(boolean shadowed) {
    }

    public void setSeeThrough(boolean seeThrough) {
    }

    public void setAlignment(TextAlignment alignment) {
    }
}
