/*
 * Each test writes the config file, builds a fresh ExampleHost, then drives the mod's item or
 * fluid handler at the controller and checks the result against the cell's map directly. Config
 * values live in static MExposedConfig fields and the file sits in the working directory, so every
 * test writes its own content first and later hosts overwrite what earlier ones loaded. Snapshot
 * and invalidation tests also use tick and the invalidated list to see when the mod notices
 * changes made outside its handlers.
 */
package io.me.exposed;

import static io.me.exposed.ExampleHost.COBBLE;
import static io.me.exposed.ExampleHost.DIAMOND;
import static io.me.exposed.ExampleHost.PEARL;
import static io.me.exposed.ExampleHost.WATER;
import static net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE;
import static net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE;
import static org.junit.jupiter.api.Assertions.*;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

/** A test a job of shared/jobs.md, through the mod as the example host joins it. */
class JobsTest {
    /**
     * Record equality makes this equal to any other key built from DIAMOND, so it finds the cell's
     * entry.
     */
    private static final AEItemKey DIAMOND_KEY = new AEItemKey(DIAMOND);

    /** Writes config/mexposed-common.toml under the working directory, then starts the host. */
    private static ExampleHost host(String config) {
        try {
            Files.createDirectories(Path.of("config"));
            Files.writeString(Path.of("config", "mexposed-common.toml"), config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ExampleHost();
    }

    /**
     * Linear scan by item; when no slot holds the item it returns getSlots(), e.g. 18 for the
     * default host.
     */
    private static int slotOf(IItemHandler items, Item item) {
        int slot = 0;
        while (slot < items.getSlots() && !item.equals(items.getStackInSlot(slot).getItem())) {
            slot++;
        }
        return slot;
    }

    @Test
    void load() {
        // Plain key = value lines; a lone comment line leaves both values at their default false,
        // and on the default dedicated-server dist no config screen factory is registered.
        host("readOnly = true\ndebug = true\n");
        assertTrue(MExposedConfig.COMMON.readOnly.get() && MExposedConfig.isDebug());
        var host = host("# no keys\n");
        assertFalse(MExposedConfig.COMMON.readOnly.get() || MExposedConfig.isDebug());
        assertTrue(host.container.getCustomExtension(IConfigScreenFactory.class).isEmpty());
    }

    @Test
    void configScreenOnTheClient() {
        // FMLLoader.getDist reads fml.dist on every call, so the property is set only while the
        // host is built and cleared at once so other tests run as a dedicated server.
        System.setProperty("fml.dist", "CLIENT");
        var host = host("");
        System.clearProperty("fml.dist");
        var screen = host.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(host.container, null);
        assertSame(host.container, ((ConfigurationScreen) screen).mod);
    }

    @Test
    void capabilitiesOnlyWhereAControllerHasAGrid() {
        var host = host("");
        assertNull(host.items(host.noGrid));
        assertNull(host.fluids(host.noGrid));
    }

    @Test
    void readItemsInStableSlots() {
        var host = host("");
        var items = host.items(host.controller);
        // One slot per stored item key, cobble and pearl, plus 16 more; with every storage
        // unmounted the count falls to 16.
        assertEquals(2 + 16, items.getSlots());
        int pearl = slotOf(items, PEARL);
        assertEquals(40, items.getStackInSlot(pearl).getCount());
        // Put straight into the cell: the new key takes slot 2 after the existing two while pearl
        // keeps its slot, and Long.MAX_VALUE / 2 exceeds int, so the count reads
        // Integer.MAX_VALUE.
        host.cell.held.put(DIAMOND_KEY, Long.MAX_VALUE / 2);
        assertEquals(pearl, slotOf(items, PEARL));
        assertEquals(2, slotOf(items, DIAMOND));
        assertEquals(Integer.MAX_VALUE, items.getStackInSlot(2).getCount());
        // A negative slot or a slot with no key gives an empty stack, not an exception.
        assertTrue(items.getStackInSlot(-1).isEmpty() && items.getStackInSlot(3).isEmpty());
    }

    @Test
    void insertItemsReturnsWhatDidNotFit() {
        var host = host("");
        var items = host.items(host.controller);
        assertTrue(items.isItemValid(0, new ItemStack(DIAMOND, 1)));
        assertTrue(items.insertItem(0, new ItemStack(DIAMOND, 100), true).isEmpty());
        assertEquals(0, host.cell.held.getLong(DIAMOND_KEY));
        // 100,000 minus the 9,040 already held leaves 90,960 free, so 9,040 diamonds come back;
        // diamond's 64-per-stack limit does not cap an insert.
        assertEquals(100_000 - 90_960, items.insertItem(0, new ItemStack(DIAMOND, 100_000), false).getCount());
        assertEquals(90_960, host.cell.held.getLong(DIAMOND_KEY));
        // An empty stack comes back as the same EMPTY instance.
        assertSame(ItemStack.EMPTY, items.insertItem(0, ItemStack.EMPTY, false));
    }

    @Test
    void readOnlyRefusesInsertAndFill() {
        var host = host("readOnly = true");
        var items = host.items(host.controller);
        var fluids = host.fluids(host.controller);
        var stack = new ItemStack(COBBLE, 5);
        // A refused insert returns the very instance passed in, unchanged.
        assertSame(stack, items.insertItem(0, stack, false));
        assertFalse(items.isItemValid(0, stack));
        assertEquals(0, fluids.fill(new FluidStack(WATER, 5), EXECUTE));
        assertFalse(fluids.isFluidValid(0, new FluidStack(WATER, 5)));
    }

    @Test
    void extractItemsAtMostOneStack() {
        var host = host("");
        var items = host.items(host.controller);
        int pearl = slotOf(items, PEARL);
        // Capped at pearl's stack size of 16, simulated or real, so the cell falls from 40 to 24.
        assertEquals(16, items.extractItem(pearl, 100, true).getCount());
        assertEquals(16, items.extractItem(pearl, 100, false).getCount());
        assertEquals(24, host.cell.held.getLong(new AEItemKey(PEARL)));
        // Zero requested, or slot 17, which holds no key, both give an empty stack.
        assertTrue(items.extractItem(pearl, 0, false).isEmpty());
        assertTrue(items.extractItem(17, 1, false).isEmpty());
    }

    @Test
    void readFluids() {
        var host = host("");
        var fluids = host.fluids(host.controller);
        // Unlike item slots there are no spare tanks: one per fluid key, so only water's.
        assertEquals(1, fluids.getTanks());
        assertEquals(new FluidStack(WATER, 8000), fluids.getFluidInTank(0));
        assertTrue(fluids.getFluidInTank(1).isEmpty());
        assertEquals(Integer.MAX_VALUE, fluids.getTankCapacity(0));
    }

    @Test
    void fillFluids() {
        var host = host("");
        var fluids = host.fluids(host.controller);
        assertTrue(fluids.isFluidValid(0, new FluidStack(WATER, 1)));
        assertEquals(500, fluids.fill(new FluidStack(WATER, 500), SIMULATE));
        assertEquals(500, fluids.fill(new FluidStack(WATER, 500), EXECUTE));
        // 8,000 already held plus 500.
        assertEquals(8500, host.cell.held.getLong(new AEFluidKey(WATER)));
        assertEquals(0, fluids.fill(FluidStack.EMPTY, EXECUTE));
    }

    @Test
    void drainFluids() {
        var host = host("");
        var fluids = host.fluids(host.controller);
        assertEquals(new FluidStack(WATER, 300), fluids.drain(new FluidStack(WATER, 300), SIMULATE));
        assertEquals(new FluidStack(WATER, 300), fluids.drain(new FluidStack(WATER, 300), EXECUTE));
        // Draining by amount takes the remaining 8,000 - 300 = 7,700, after which the key is gone
        // and a drain of 1 gets nothing.
        assertEquals(new FluidStack(WATER, 7700), fluids.drain(10_000, EXECUTE));
        assertTrue(fluids.drain(1, EXECUTE).isEmpty());
    }

    @Test
    void snapshotFollowsRealOperationsUntilAMount() {
        var host = host("");
        var items = host.items(host.controller);
        int cobble = slotOf(items, COBBLE);
        // The cell now holds 1,007 cobble behind the network's back. The handler keeps showing
        // 1,000, applies its own real insert of 5 and extract of 2 to reach 1,003, and only after
        // the mount reads 1,010, the cell's 1,007 + 5 - 2.
        host.cell.held.addTo(new AEItemKey(COBBLE), 7);
        items.insertItem(0, new ItemStack(COBBLE, 5), true);
        assertEquals(1000, items.getStackInSlot(cobble).getCount());
        items.insertItem(0, new ItemStack(COBBLE, 5), false);
        items.extractItem(cobble, 2, false);
        assertEquals(1003, items.getStackInSlot(cobble).getCount());
        host.storage.mount(1, new ExampleHost.Cell(1));
        assertEquals(1010, items.getStackInSlot(cobble).getCount());
    }

    @Test
    void keyOrStorageChangesInvalidateOnTheNextTick() {
        var host = host("");
        var items = host.items(host.controller);
        host.tick();
        // Invalidations from the first tick are dropped so only later ones count.
        host.invalidated.clear();
        items.insertItem(0, new ItemStack(COBBLE, 1), false);
        host.tick();
        // An insert of an already stored key through the handler adds no key, so the tick
        // invalidates nothing.
        assertEquals(List.of(), host.invalidated);
        host.cell.held.put(DIAMOND_KEY, 3);
        host.tick();
        // A new key added outside the handlers invalidates the controller once, on the next tick.
        assertEquals(List.of(host.controller), host.invalidated);
        host.storage.unmount(host.cell);
        host.tick();
        // Unmounting the only cell records two more invalidations, and with no keys left 16 slots
        // remain.
        assertEquals(3, host.invalidated.size());
        assertEquals(16, items.getSlots());
    }

    @Test
    void debugLogsMismatchesAndRescansInFlight() {
        PrintStream err = System.err;
        for (boolean debug : new boolean[] {false, true}) {
            var host = host("debug = " + debug);
            var items = host.items(host.controller);
            host.tick();
            var log = new ByteArrayOutputStream();
            // System.err is captured only around showDiagnostics and restored before asserting, so
            // both messages must appear exactly when debug is true.
            System.setErr(new PrintStream(log, true));
            host.showDiagnostics(items);
            System.setErr(err);
            assertEquals(debug, log.toString().contains("MISMATCH after insert"), log::toString);
            assertEquals(debug, log.toString().contains("in flight"), log::toString);
        }
    }
}
