// Stand-in for AE2's managed grid node: the grid a block entity is part of, or null.
package appeng.api.networking;

public interface IManagedGridNode {
    IGrid getGrid();
}
