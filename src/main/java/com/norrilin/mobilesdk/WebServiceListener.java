/*
 * Callbacks through which the results of image processing, license activation and license
 * validation are delivered.
 */
package com.norrilin.mobilesdk;

public interface WebServiceListener {
    void processImageServiceCompleted(Card frontCard);

    void activateLicenseKeyCompleted(LicenseActivationDetails licenseActivationDetails);

    void validateLicenseKeyCompleted(LicenseDetails licenseDetails);
}
