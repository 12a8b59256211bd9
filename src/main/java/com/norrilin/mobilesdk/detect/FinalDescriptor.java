package com.norrilin.mobilesdk.detect;

/**
 * The app's own layout for the final ("hold steady") message of the capture screens.
 */
public class FinalDescriptor {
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
