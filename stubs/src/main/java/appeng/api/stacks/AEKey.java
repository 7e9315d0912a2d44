// Stand-in for AE2's key: what a network stores, without an amount.
package appeng.api.stacks;

public interface AEKey {
}
