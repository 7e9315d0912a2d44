// Stand-in for NeoForge's block capability: a named kind of handler asked for with a context.
package net.neoforged.neoforge.capabilities;

public record BlockCapability<T, C>(String name) {
}
