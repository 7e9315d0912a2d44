/*
 * Exposes an AE2 ME controller's network storage to NeoForge as block item and fluid capabilities.
 * The constructor hooks capability registration, registers the common config, and on the client
 * adds a config screen. Each capability lookup on a controller goes through createHandler, which
 * wraps the grid's NetworkStorage in a SnapshotInvHandler. On the server it also sets a listener
 * on that storage's shared snapshot, which invalidates the controller's cached capabilities when
 * the key list changes.
 */
package io.me.exposed;

import appeng.blockentity.networking.ControllerBlockEntity;
import appeng.core.definitions.AEBlockEntities;
import appeng.me.storage.NetworkStorage;

import com.mojang.logging.LogUtils;

import io.me.exposed.snapshot.ExposedSnapshotHolder;
import io.me.exposed.snapshot.SnapshotInvHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;

@Mod(MExposed.ID)
public class MExposed {
    public static final String ID = "mexposed";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MExposed(IEventBus modEventBus, ModContainer modContainer) {
        // registerCapabilities only runs once the mod bus fires RegisterCapabilitiesEvent, so it
        // has to be attached here in the constructor.
        modEventBus.addListener(this::registerCapabilities);

        modContainer.registerConfig(ModConfig.Type.COMMON, MExposedConfig.COMMON_SPEC);

        // The screen factory is a client-only extension point, so it is registered only on the
        // client distribution.
        if (FMLLoader.getDist() == Dist.CLIENT) {
            modContainer.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        }
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Item and fluid lookups both resolve through createHandler. The Direction context is
        // ignored, so every side sees the same handler type over the same snapshot.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, AEBlockEntities.CONTROLLER.get(),
            (be, context) -> createItemHandler(be, context));

        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, AEBlockEntities.CONTROLLER.get(),
            (be, context) -> createFluidHandler(be, context));
    }

    private static SnapshotInvHandler createHandler(ControllerBlockEntity be) {
        // A controller without a grid has no storage to wrap, so a null handler is returned and
        // the lookup finds no capability.
        if (be.getMainNode().getGrid() == null) {
            return null;
        }

        // The cast to NetworkStorage is what lets the handler and the snapshot holder cast below
        // reach the mixin-added snapshot.
        var storage = (NetworkStorage) be.getMainNode().getGrid().getStorageService().getInventory();
        SnapshotInvHandler handler = new SnapshotInvHandler(storage);

        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        // setChangeListener also registers the storage with ExposedTicker, whose per-tick poll is
        // what fires the listener. Each call replaces the snapshot's listener, and invalidating at
        // pos makes later lookups build a fresh handler.
        if (level != null && !level.isClientSide()) {
            ((ExposedSnapshotHolder) storage).mexposed$snapshot().setChangeListener(storage,
                () -> level.invalidateCapabilities(pos));
        }
        return handler;
    }

    private static IFluidHandler createFluidHandler(ControllerBlockEntity be, Direction context) {
        return createHandler(be);
    }

    private static IItemHandler createItemHandler(ControllerBlockEntity be, Direction context) {
        return createHandler(be);
    }
}
