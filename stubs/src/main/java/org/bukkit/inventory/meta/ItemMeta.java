// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {
    Component displayName();

    void displayName(Component displayName);

    /** The display name as legacy text, or an empty string when none is set. */
    String getDisplayName();

    void lore(List<? extends Component> lore);

    ItemMeta clone();
}
