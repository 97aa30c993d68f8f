// Stand-in for the Paper API: what createWorld should load or generate.
package org.bukkit;

public class WorldCreator {

    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    private Long seed;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    public WorldType type() {
        return type;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    /** The seed, or null when none was given (a random one is then used). */
    Long seedOrNull() {
        return seed;
    }

    /** Ignored: the stand-in generates every world flat. */
    public WorldCreator generator(String generator) {
        return this;
    }
}
