package com.weldaza.fma.model.enums;

/**
 * The screen the app opens on, as named by the gym settings ("default_screen").
 */
public enum DefaultScreenEnum {
    /**
     * Lower-case names, spelled as the setting's values.
     */
    schedule,
    promos,
    contact,
    member_card,
    buy_services
}
