// Stand-in for the Paper API: what is known of a world before and after it is loaded.
package org.bukkit.generator;

import org.bukkit.World;

public interface WorldInfo {

    String getName();

    World.Environment getEnvironment();

    long getSeed();
}
