// Stand-in for NeoForge's loader: the dist the host was started as (-Dfml.dist=CLIENT), else a
// dedicated server.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private FMLLoader() {
    }

    public static Dist getDist() {
        return Dist.valueOf(System.getProperty("fml.dist", Dist.DEDICATED_SERVER.name()));
    }
}
