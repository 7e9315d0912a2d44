// Stand-in for AE2's Actionable: carry an operation out, or only simulate it.
package appeng.api.config;

public enum Actionable {
    MODULATE, SIMULATE
}
