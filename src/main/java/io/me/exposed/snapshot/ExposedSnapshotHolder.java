package io.me.exposed.snapshot;

/**
 * Implemented on NetworkStorage through a mixin to give access to its snapshot.
 */
public interface ExposedSnapshotHolder {
    /**
     * The mexposed$ prefix keeps the mixed-in member from clashing with members of NetworkStorage.
     */
    ExposedSnapshot mexposed$snapshot();
}
