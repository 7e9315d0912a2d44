// Stand-in for NeoForge's config spec: boolean values with comments and defaults.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<BooleanValue> values;

    private ModConfigSpec(List<BooleanValue> values) {
        this.values = values;
    }

    /** Takes each value from the loaded entries; a missing key takes the default. */
    public void load(Properties entries) {
        for (BooleanValue v : this.values) {
            v.value = Boolean.parseBoolean(entries.getProperty(v.path, String.valueOf(v.defaultValue)));
        }
    }

    public static class Builder {
        private final List<BooleanValue> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue v = new BooleanValue(path, this.comment, defaultValue);
            this.values.add(v);
            this.comment = null;
            return v;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(this.values));
        }
    }

    public static class BooleanValue implements Supplier<Boolean> {
        public final String path;
        public final String comment;
        private final boolean defaultValue;
        private boolean value;

        BooleanValue(String path, String comment, boolean defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            // Starts at the default, so get() answers before load is called, whereas NeoForge
            // throws when a config value is read before its config has loaded.
            this.value = defaultValue;
        }

        @Override
        public Boolean get() {
            return this.value;
        }
    }
}
