package io.me.exposed.snapshot;

import appeng.me.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/*
 * Counts server ticks and polls every watched snapshot at the end of each server tick.
 */
@EventBusSubscriber
public final class ExposedTicker {
    /*
     * Server tick counter; snapshots compare against it to tell whether they were built this tick.
     */
    private static long tick;
    /*
     * NetworkStorage instances that have a snapshot with a change listener. Weak so the
     * ticker doesn't keep a storage network alive.
     */
    private static final Set<NetworkStorage> WATCHED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Adding the same storage twice has no effect, because WATCHED is a set.
     */
    public static void watch(NetworkStorage storage) {
        WATCHED.add(storage);
    }

    private ExposedTicker() {
    }

    public static long now() {
        return tick;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Pre event) {
        // The counter advances at the start of a tick, so any snapshot built on an earlier tick
        // counts as stale.
        ExposedTicker.tick++;
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        /*
         * Iterate over a copy, since polling can fire change listeners that lead to
         * more storages being watched.
         */
        for (NetworkStorage storage : new ArrayList<>(WATCHED)) {
            ((ExposedSnapshotHolder) storage).mexposed$snapshot().poll(storage);
        }
    }
}
