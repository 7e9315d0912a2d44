// Stand-in for NeoForge's dist: the side the host was started as.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
