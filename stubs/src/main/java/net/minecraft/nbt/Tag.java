// Stand-in for Minecraft's NBT Tag: the tag type ids the mod names.
package net.minecraft.nbt;

public interface Tag {
    int TAG_COMPOUND = 10;
}
