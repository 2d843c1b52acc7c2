/*
 * Declares the mod's four deferred registers and one entry in each. Each entry is built by its
 * supplier only when its registry's event fires. The item, block entity type and tab call get() on
 * earlier holders, so their registries must fire after the block's (and, for the tab, the item's).
 */
package com.wellalio.content;

import com.wellalio.WellaLio;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Everything the mod registers: the Virtual Coms block, its item, its block entity type and the creative tab.
 */
public final class WellaLioRegistry {
    /**
     * All four registers share WellaLio.MOD_ID, so each entry is virtual_coms in that namespace
     * within its own registry.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, WellaLio.MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, WellaLio.MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, WellaLio.MOD_ID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, WellaLio.MOD_ID);

    public static final DeferredHolder<Block, VirtualComsBlock> VIRTUAL_COMS_BLOCK =
        BLOCKS.register("virtual_coms", () -> new VirtualComsBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Item, BlockItem> VIRTUAL_COMS_ITEM =
        ITEMS.register("virtual_coms", () -> new BlockItem(VIRTUAL_COMS_BLOCK.get(), new Item.Properties()));
    /**
     * Entities of this type are valid only on VIRTUAL_COMS_BLOCK; build(null) sets no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VirtualComsBlockEntity>> VIRTUAL_COMS_BE =
        BLOCK_ENTITY_TYPES.register("virtual_coms",
            () -> BlockEntityType.Builder.of(VirtualComsBlockEntity::new, VIRTUAL_COMS_BLOCK.get()).build(null));
    /**
     * The title is a translation key, and the tab lists the single Virtual Coms item.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VIRTUAL_COMS_TAB =
        CREATIVE_TABS.register("virtual_coms", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.cc_virtual_coms"))
            .displayItems((parameters, output) -> output.accept(VIRTUAL_COMS_ITEM.get()))
            .build());

    private WellaLioRegistry() {
    }
}
