// The example: plays the host (NeoForge, a level with AE2 controllers) and another mod's pipe.
package io.me.exposed;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.blockentity.networking.ControllerBlockEntity;
import appeng.me.storage.NetworkStorage;

import io.me.exposed.snapshot.ExposedTicker;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Wires one level with two controllers the way the loader and AE2 would. controller reaches
 * storage through its grid, noGrid has no grid, and invalidated records each position whose
 * capabilities the level invalidates. Tests change cell directly to make changes the network never
 * saw.
 */
public class ExampleHost {
    public static final Item COBBLE = new Item("cobblestone", 64);
    public static final Item PEARL = new Item("ender_pearl", 16);
    public static final Item DIAMOND = new Item("diamond", 64);
    public static final Fluid WATER = new Fluid("water");
    /**
     * The capability event is posted on modBus and server ticks on gameBus, so the two kinds of
     * listener never meet.
     */
    public final IEventBus modBus = BusBuilder.builder().build();
    public final IEventBus gameBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(MExposed.ID);
    public final Level level = new Level(false);
    public final NetworkStorage storage = new NetworkStorage();
    /**
     * Capacity is shared across all keys: the 1,000 cobble, 40 pearls and 8,000 water put in below
     * leave 90,960 free.
     */
    public final Cell cell = new Cell(100_000);
    public final BlockPos controller = new BlockPos(0, 64, 0);
    public final BlockPos noGrid = new BlockPos(8, 64, 0);
    public final List<BlockPos> invalidated = new ArrayList<>();

    public ExampleHost() {
        // As the loader: construct the mod, register the @EventBusSubscriber, post the capability event.
        new MExposed(this.modBus, this.container);
        this.gameBus.register(ExposedTicker.class);
        // Posted only after the mod is constructed, so listeners the mod added to modBus receive
        // it; the level then answers getCapability from the providers in the returned event.
        this.level.setCapabilities(this.modBus.post(new RegisterCapabilitiesEvent()));
        this.level.invalidationListeners.add(this.invalidated::add);
        this.cell.held.put(new AEItemKey(COBBLE), 1000);
        this.cell.held.put(new AEItemKey(PEARL), 40);
        this.cell.held.put(new AEFluidKey(WATER), 8000);
        this.storage.mount(0, this.cell);
        // The grid is a lambda whose storage service is a lambda returning storage, so this
        // controller's network inventory is exactly that NetworkStorage.
        this.level.setBlockEntity(new ControllerBlockEntity(this.controller, () -> () -> this.storage));
        this.level.setBlockEntity(new ControllerBlockEntity(this.noGrid, null));
    }

    /**
     * Asked from the UP side; null where the level finds no provider, and at noGrid as the tests
     * expect.
     */
    public IItemHandler items(BlockPos pos) {
        return this.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
    }

    public IFluidHandler fluids(BlockPos pos) {
        return this.level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP);
    }

    /**
     * One server tick, Pre then Post, goes to gameBus, where ExposedTicker is registered; the
     * tests tick to see outside changes turn into invalidations.
     */
    public void tick() {
        this.gameBus.post(new ServerTickEvent.Pre());
        this.gameBus.post(new ServerTickEvent.Post());
    }

    /** A storage cell that holds up to {@code capacity} units of any keys. */
    public static class Cell implements MEStorage {
        public final Object2LongOpenHashMap<AEKey> held = new Object2LongOpenHashMap<>();
        private final long capacity;

        public Cell(long capacity) {
            this.capacity = capacity;
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Free space is capacity minus the sum of every held amount, so with 9,040 of 100,000
            // held an insert of 100,000 moves 90,960.
            long moved = Math.min(amount, this.capacity - this.held.values().longStream().sum());
            // SIMULATE returns the same amount but changes nothing.
            if (mode == Actionable.MODULATE && moved > 0) {
                this.held.addTo(what, moved);
            }
            return moved;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            // getLong gives 0 for an absent key, so extracting a key the cell lacks moves nothing.
            long moved = Math.min(amount, this.held.getLong(what));
            // addTo returns the amount before subtracting; when that equals moved the key reached
            // zero and is removed. Extracting 40 of 40 pearls drops the key, 16 of 40 leaves 24.
            if (mode == Actionable.MODULATE && moved > 0 && this.held.addTo(what, -moved) == moved) {
                this.held.removeLong(what);
            }
            return moved;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            this.held.forEach(out::add);
        }
    }

    public static void main(String[] args) {
        ExampleHost host = new ExampleHost();
        host.level.invalidationListeners.add(pos -> System.out.println("capabilities invalidated at " + pos));
        // A config screen is built only if the container holds a factory; otherwise null is
        // printed.
        System.out.println(FMLLoader.getDist() + ": readOnly " + MExposedConfig.COMMON.readOnly.get() + ", debug "
            + MExposedConfig.isDebug() + ", config screen " + host.container.getCustomExtension(IConfigScreenFactory.class)
            .map(factory -> factory.createScreen(host.container, null)).orElse(null));
        System.out.println("without grid: " + host.items(host.noGrid) + ", " + host.fluids(host.noGrid));
        IItemHandler items = host.items(host.controller);
        IFluidHandler fluids = host.fluids(host.controller);
        host.tick();
        show(items, fluids);
        ItemStack diamonds = new ItemStack(DIAMOND, 100);
        System.out.println("insert 100 diamond, simulated then real, leaves " + items.insertItem(0, diamonds, true)
            + ", " + items.insertItem(0, diamonds, false) + "; extract 100 of slot 1: " + items.extractItem(1, 100, true)
            + ", " + items.extractItem(1, 100, false));
        System.out.println("fill 500 water: " + fluids.fill(new FluidStack(WATER, 500), FluidAction.EXECUTE)
            + ", drain 300 water: " + fluids.drain(new FluidStack(WATER, 300), FluidAction.EXECUTE)
            + ", drain 200: " + fluids.drain(200, FluidAction.EXECUTE));
        show(items, fluids);
        System.out.println("mount a cell with 5 diamond, tick");
        // Capacity 5 holding 5 diamonds, so this cell is full; at priority 1 it is visited before
        // the first cell at 0.
        Cell second = new Cell(5);
        second.held.put(new AEItemKey(DIAMOND), 5);
        host.storage.mount(1, second);
        host.tick();
        show(items, fluids);
        host.showDiagnostics(items);
    }

    /** For debug = true: an insert after a change outside the network, and a read while one runs. */
    public void showDiagnostics(IItemHandler items) {
        // Seven cobble are added without the network, so what the handler last saw no longer
        // matches the cell; with debug on, the insert below logs a mismatch.
        this.cell.held.addTo(new AEItemKey(COBBLE), 7);
        items.insertItem(0, new ItemStack(COBBLE, 1), false);
        // Priority 2 is the highest, so the next network insert asks this empty cell first, and
        // its insert reads the handler's slots while that insert is still running, which debug
        // logs as a read in flight. No operation runs now, so the mount is applied at once rather
        // than queued.
        this.storage.mount(2, new Cell(0) {
            @Override
            public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
                items.getSlots();
                return 0;
            }
        });
        items.insertItem(0, new ItemStack(COBBLE, 1), false);
    }

    private static void show(IItemHandler items, IFluidHandler fluids) {
        int slots = items.getSlots();
        System.out.println("  " + slots + " slots, filled: " + IntStream.range(0, slots)
            .mapToObj(items::getStackInSlot).filter(stack -> !stack.isEmpty()).toList() + "; tanks: "
            + IntStream.range(0, fluids.getTanks()).mapToObj(fluids::getFluidInTank).toList());
    }
}
