/*
 * Adds a lazily created ExposedSnapshot to AE2's NetworkStorage and hooks its methods to keep that
 * snapshot in step. Modulating insert and extract calls are bracketed by HEAD and RETURN injects:
 * HEAD raises the in-flight count, and RETURN lowers it, applies the moved amount as a delta and,
 * in debug mode, checks it against the live storage. Mount, unmount and a queue flush mark the
 * snapshot dirty and defer the listener to the next tick's poll. Every hook checks the field
 * first, so nothing happens until mexposed$snapshot() has been called once.
 */
package io.me.exposed.mixin;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.storage.NetworkStorage;

import io.me.exposed.snapshot.ExposedSnapshot;
import io.me.exposed.snapshot.ExposedSnapshotHolder;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false makes Mixin use the target's method and field names as written, since they belong
 * to AE2 rather than to the game.
 */
@Mixin(value = NetworkStorage.class, remap = false)
public abstract class NetworkStorageMixin implements ExposedSnapshotHolder {

    /**
     * Shadows the target's own field. It is only read in beforeFlush, to skip the notification
     * when the field is null.
     */
    @Shadow
    private List<?> queuedOperations;

    /**
     * The field stays null until the first mexposed$snapshot() call. Every hook below tests for
     * null, so storages that were never exposed keep no snapshot.
     */
    @Unique
    private ExposedSnapshot mexposed$snapshot;

    @Override
    public ExposedSnapshot mexposed$snapshot() {
        // Created on first request, so every caller on the same storage shares one instance.
        if (mexposed$snapshot == null) {
            mexposed$snapshot = new ExposedSnapshot();
        }
        return mexposed$snapshot;
    }

    @Inject(method = "insert", at = @At("HEAD"))
    private void mexposed$beforeInsert(AEKey what, long amount, Actionable mode, IActionSource source,
                                       CallbackInfoReturnable<Long> cir) {
        // Only MODULATE changes the network. SIMULATE calls, such as the validity checks in
        // SnapshotInvHandler, are neither counted nor applied.
        if (mexposed$snapshot != null && mode == Actionable.MODULATE) {
            mexposed$snapshot.enter();
        }
    }

    @Inject(method = "extract", at = @At("HEAD"))
    private void mexposed$beforeExtract(AEKey what, long amount, Actionable mode, IActionSource source,
                                        CallbackInfoReturnable<Long> cir) {
        if (mexposed$snapshot != null && mode == Actionable.MODULATE) {
            mexposed$snapshot.enter();
        }
    }

    @Inject(method = "insert", at = @At("RETURN"))
    private void mexposed$afterInsert(AEKey what, long amount, Actionable mode, IActionSource source,
                                      CallbackInfoReturnable<Long> cir) {
        if (mexposed$snapshot != null && mode == Actionable.MODULATE) {
            mexposed$snapshot.exit();
            // The return value is the amount actually inserted. For example, asking for 64 when
            // there is room for 40 returns 40, so 40 is added to the tracked amount.
            mexposed$snapshot.applyDelta(what, cir.getReturnValueJ());
            mexposed$snapshot.verify((NetworkStorage) (Object) this, what, "insert", amount, cir.getReturnValueJ());
        }
    }

    @Inject(method = "extract", at = @At("RETURN"))
    private void mexposed$afterExtract(AEKey what, long amount, Actionable mode, IActionSource source,
                                       CallbackInfoReturnable<Long> cir) {
        if (mexposed$snapshot != null && mode == Actionable.MODULATE) {
            mexposed$snapshot.exit();
            // Extract returns the amount removed, so it is negated. For example, 10 removed gives
            // a delta of -10.
            mexposed$snapshot.applyDelta(what, -cir.getReturnValueJ());
            mexposed$snapshot.verify((NetworkStorage) (Object) this, what, "extract", amount, cir.getReturnValueJ());
        }
    }

    @Inject(method = "mount", at = @At("RETURN"))
    private void mexposed$afterMount(int priority, MEStorage inventory, CallbackInfo ci) {
        if (mexposed$snapshot != null) {
            // Mounting changes which storages feed the network, so the whole key list may differ.
            // The rebuild and listener wait for the next poll.
            mexposed$snapshot.notifyStorageChanged();
        }
    }

    @Inject(method = "unmount", at = @At("RETURN"))
    private void mexposed$afterUnmount(MEStorage inventory, CallbackInfo ci) {
        if (mexposed$snapshot != null) {
            mexposed$snapshot.notifyStorageChanged();
        }
    }

    @Inject(method = "flushQueuedOperations", at = @At("HEAD"))
    private void mexposed$beforeFlush(CallbackInfo ci) {
        // Runs before the queued operations are applied, scheduling a rebuild that will see their
        // results at the next poll.
        if (mexposed$snapshot != null && queuedOperations != null) {
            mexposed$snapshot.notifyStorageChanged();
        }
    }
}
