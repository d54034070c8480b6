// Stand-in for Iconify's EntypoIcons (the Entypo module is not served); only the members this app calls.
// Each icon maps to the look-alike glyph of the served Material font, so no Entypo font or module is needed.
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;

public final class EntypoIcons {
    public static final Icon entypo_flash = MaterialIcons.md_flash_on;

    private EntypoIcons() {}
}
