package com.norrilin.mobilesdk;

/**
 * Defines the static type of card/identity document presented with.
 */
public class CardType {
    /**
     * The card types are plain int constants, not an enum, so each value must stay unique and
     * stable for code that stores or compares them.
     */
    public static final int DRIVERS_LICENSE = 0;
    public static final int MEDICAL_INSURANCE = 1;
    public static final int PASSPORT = 2;
    public static final int FACIAL_RECOGNITION = 3;
}
