/*
 * Holds the card service's answer to an activation as four plain fields: two pairs of a result and
 * its description. The SDK fills them in through the setters, and ExampleActivity reads all four
 * through the getters in activateLicenseKeyCompleted. Until they are set, the fields read as
 * false, 0 and null.
 */
package com.norrilin.mobilesdk;

/**
 * The card service's answer to a licence key activation.
 */
public class LicenseActivationDetails {
    private boolean isLicenseKeyActivated;
    private String isLicenseKeyActivatedDescription;
    private int webResponseCode;
    private String webResponseDescription;

    public boolean isLicenseKeyActivated() {
        return isLicenseKeyActivated;
    }

    public void setIsLicenseKeyActivated(boolean isLicenseKeyActivated) {
        this.isLicenseKeyActivated = isLicenseKeyActivated;
    }

    public String getIsLicenseKeyActivatedDescription() {
        return isLicenseKeyActivatedDescription;
    }

    /**
     * The setter for isLicenseKeyActivatedDescription; it pairs with
     * getIsLicenseKeyActivatedDescription despite the differing name.
     */
    public void setIsLicenseKeyActivatedDescscription(String isLicenseKeyActivatedDescription) {
        this.isLicenseKeyActivatedDescription = isLicenseKeyActivatedDescription;
    }

    public int getWebResponseCode() {
        return webResponseCode;
    }

    public void setWebResponseCode(int webResponseCode) {
        this.webResponseCode = webResponseCode;
    }

    public String getWebResponseDescription() {
        return webResponseDescription;
    }

    public void setWebResponseDescription(String webResponseDescription) {
        this.webResponseDescription = webResponseDescription;
    }
}
