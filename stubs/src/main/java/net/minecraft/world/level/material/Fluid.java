// Stand-in for Minecraft's fluid type.
package net.minecraft.world.level.material;

public record Fluid(String name) {
}
