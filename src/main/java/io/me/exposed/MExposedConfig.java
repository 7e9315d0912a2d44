/*
 * Defines the mod's two COMMON settings, readOnly and debug, both false by default, on one
 * ModConfigSpec builder and builds the spec from it; isDebug reads the debug value.
 */
package io.me.exposed;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The COMMON config, loaded from config/mexposed-common.toml.
 */
public final class MExposedConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final Common COMMON = new Common(BUILDER);
    /**
     * Static fields initialize top to bottom, so this build runs after Common has defined both
     * entries on BUILDER; moved above COMMON, the spec would lack them.
     */
    public static final ModConfigSpec COMMON_SPEC = BUILDER.build();

    private MExposedConfig() {
    }

    public static boolean isDebug() {
        // The value can only be read once COMMON_SPEC has been loaded from its file; NeoForge
        // throws before that.
        return COMMON.debug.get();
    }

    public static final class Common {
        public final ModConfigSpec.BooleanValue readOnly;
        public final ModConfigSpec.BooleanValue debug;

        private Common(ModConfigSpec.Builder builder) {
            this.readOnly = builder.comment("When true, the controller's handlers accept no insert or fill.")
                .define("readOnly", false);
            this.debug = builder.comment("When true, snapshot diagnostics are logged as warnings.")
                .define("debug", false);
        }
    }
}
