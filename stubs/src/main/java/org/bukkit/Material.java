// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit;

public enum Material {
    AIR(false),
    CAVE_AIR(false),
    VOID_AIR(false),
    WATER(false),
    LAVA(false),
    STONE(true),
    DIRT(true),
    GRASS_BLOCK(true),
    BEDROCK(true),
    NETHERRACK(true),
    END_STONE(true),
    CHEST(true),
    ENDER_CHEST(true),
    BARRIER(true),
    DIAMOND(false),
    EMERALD(false),
    ENDER_PEARL(false),
    ITEM_FRAME(false),
    NAME_TAG(false),
    WRITABLE_BOOK(false),
    COMPASS(false),
    ARROW(false),
    LIME_DYE(false),
    RED_DYE(false),
    YELLOW_DYE(false),
    PLAYER_HEAD(false),
    SKELETON_SKULL(false),
    GRAY_STAINED_GLASS_PANE(false),
    IRON_BOOTS(false),
    IRON_LEGGINGS(false),
    IRON_CHESTPLATE(false),
    IRON_HELMET(false),
    SHIELD(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }
}
