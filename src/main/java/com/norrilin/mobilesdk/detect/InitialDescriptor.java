package com.norrilin.mobilesdk.detect;

/**
 * The app's own layout for the initial ("tap to focus") message of the capture screens.
 */
public class InitialDescriptor {
    /**
     * Stays null until the app sets a layout.
     */
    private Integer idLayout;

    public Integer getIdLayout() {
        return idLayout;
    }

    public void setIdLayout(Integer idLayout) {
        this.idLayout = idLayout;
    }
}
