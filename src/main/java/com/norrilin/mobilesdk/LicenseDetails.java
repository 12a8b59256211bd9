package com.norrilin.mobilesdk;

/**
 * The LicenseDetails object contains all detailed information about the license key, current user account, and
 * services that the account is registered for.
 */
public class LicenseDetails {
    /**
     * The fields start as false or null until a setter runs. A fresh object therefore reports
     * every service as not allowed and every text value as absent. Code reading the String getters
     * must handle null.
     */
    private boolean accountStatus;
    /**
     * The field keeps the "is" prefix while its setter drops it. Its getter is
     * isLicenseKeyActivated(), which shares the field's name.
     */
    private boolean isLicenseKeyActivated;
    private String webResponseDescription;
    private String webResponseCode;
    private String responseCodeAuthorization;
    private String responseMessageAuthorization;
    private String customerName;
    private String companyName;
    private String email;
    private String softwareProvider;
    private boolean barcodeAllowed;
    /**
     * Each processes String sits next to the matching allowed flag. The two are stored
     * independently, so nothing here keeps a processes value consistent with its flag.
     */
    private String barcodeProcesses;
    /**
     * Address verification and facial have only a flag. They have no processes String.
     */
    private boolean addressVerification;
    private boolean driversLicenseAllowed;
    private String driversLicenseProcesses;
    private boolean insuranceAllowed;
    private String insuranceProcesses;
    private boolean passportAllowed;
    private String passportProcesses;
    private boolean facialAllowed;
    private boolean assureIDAllowed;

    /**
     * This returns account status, it will be true if the account status is active.
     *
     * @return Account status is return as a boolean. True means that is the account is active. False means that it is
     * not active.
     */
    public boolean accountStatus() {
        return accountStatus;
    }

    /**
     * This sets account status. It will be set to true when account status is active. Otherwise it should be set to
     * false.
     *
     * @param accountStatus Account status is represented as a boolean.
     */
    public void setAccountStatus(boolean accountStatus) {
        this.accountStatus = accountStatus;
    }

    /**
     * This returns address verification status, it will be true if the service is available for that account.
     *
     * @return Address Verification status is return as a boolean. True means that is available. False means that it is
     * not.
     */
    public boolean isAddressVerification() {
        return addressVerification;
    }

    /**
     * This sets address verification status. It will be set to true when available. Otherwise it should be set to
     * false.
     *
     * @param addressVerification Is the service available? It is represented as a boolean.
     */
    public void setAddressVerification(boolean addressVerification) {
        this.addressVerification = addressVerification;
    }

    /**
     * This returns barcode allowed status, it will be true if the service is available for that account.
     *
     * @return Barcode allowed status is return as a boolean. True means that is available. False means that it is not.
     */
    public boolean isBarcodeAllowed() {
        return barcodeAllowed;
    }

    /**
     * This sets barcode allowed status. It will be set to true when available. Otherwise it should be set to false.
     *
     * @param barcodeAllowed Is the service available? It is represented as a boolean.
     */
    public void setBarcodeAllowed(boolean barcodeAllowed) {
        this.barcodeAllowed = barcodeAllowed;
    }

    /**
     * The barcode processes that have been allowed for the account.
     *
     * @return This returns the barcode processes that have been allowed for the account.
     */
    public String getBarcodeProcesses() {
        return barcodeProcesses;
    }

    /**
     * The barcode processes that have been allowed for the account.
     *
     * @param barcodeProcesses The barcode processes that have been allowed for the account.
     */
    public void setBarcodeProcesses(String barcodeProcesses) {
        this.barcodeProcesses = barcodeProcesses;
    }

    /**
     * This is the company name associated with the user.
     *
     * @return Returns the company name associated with the account.
     */
    public String getCompanyName() {
        return companyName;
    }

    /**
     * This is the company name associated with the user.
     *
     * @param companyName This sets the company name associated with the account.
     */
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * This is the customer name associated with the user.
     *
     * @return Returns the customer name associated with the account.
     */
    public String getCustomerName() {
        return customerName;
    }

    /**
     * This is the customer name associated with the user.
     *
     * @param customerName This sets the customer name associated with the account.
     */
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * This returns driver's license allowed status, it will be true if the service is available for that account.
     *
     * @return Driver's License services allowed status is return as a boolean. True means that is available. False means
     * that it is not.
     */
    public boolean isDriversLicenseAllowed() {
        return driversLicenseAllowed;
    }

    /**
     * This sets driver's license services allowed status. It will be set to true when available. Otherwise it should be
     * set to false.
     *
     * @param driversLicenseAllowed Is the service available? It is represented as a boolean.
     */
    public void setDriversLicenseAllowed(boolean driversLicenseAllowed) {
        this.driversLicenseAllowed = driversLicenseAllowed;
    }

    /**
     * The driver's license processes that have been allowed for the account.
     *
     * @return This returns the driver's license processes that have been allowed for the account.
     */
    public String getDriversLicenseProcesses() {
        return driversLicenseProcesses;
    }

    /**
     * The driver's license processes that have been allowed for the account.
     *
     * @param driversLicenseProcesses The driver's license processes that have been allowed for the account.
     */
    public void setDriversLicenseProcesses(String driversLicenseProcesses) {
        this.driversLicenseProcesses = driversLicenseProcesses;
    }

    /**
     * This returns the email address associated with the user.
     *
     * @return This returns the email that has been associated with a user's account.
     */
    public String getEmail() {
        return email;
    }

    /**
     * This sets the email address associated with the user.
     *
     * @param email The email that has been associated with a user's account.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * This returns insurance card services allowed status, it will be true if the service is available for that
     * account.
     *
     * @return Insurance card services allowed status is return as a boolean. True means that is available. False means
     * that it is not.
     */
    public boolean isInsuranceAllowed() {
        return insuranceAllowed;
    }

    /**
     * This sets insurance card services allowed status. It will be set to true when available. Otherwise it should be
     * set to false.
     *
     * @param insuranceAllowed Is the service available? It is represented as a boolean.
     */
    public void setInsuranceAllowed(boolean insuranceAllowed) {
        this.insuranceAllowed = insuranceAllowed;
    }

    /**
     * The insurance card processes that have been allowed for the account.
     *
     * @return This returns the insurance card processes that have been allowed for the account.
     */
    public String getInsuranceProcesses() {
        return insuranceProcesses;
    }

    /**
     * The insurance card processes that have been allowed for the account.
     *
     * @param insuranceProcesses The insurance card processes that have been allowed for the account.
     */
    public void setInsuranceProcesses(String insuranceProcesses) {
        this.insuranceProcesses = insuranceProcesses;
    }

    /**
     * This returns whether or not the key has been activated.
     *
     * @return This returns whether or not the key has been activated.
     */
    public boolean isLicenseKeyActivated() {
        return isLicenseKeyActivated;
    }

    /**
     * This sets whether or not the key has been activated.
     *
     * @param isLicenseKeyActivated This sets whether or not the key has been activated.
     */
    public void setLicenseKeyActivated(boolean isLicenseKeyActivated) {
        this.isLicenseKeyActivated = isLicenseKeyActivated;
    }

    /**
     * This returns passport allowed status, it will be true if the service is available for that account.
     *
     * @return Passport services allowed status is return as a boolean. True means that is available. False means that
     * it is not.
     */
    public boolean isPassportAllowed() {
        return passportAllowed;
    }

    /**
     * This sets passport allowed status. It will be set to true when available. Otherwise it should be set to
     * false.
     *
     * @param passportAllowed Is the service available? It is represented as a boolean.
     */
    public void setPassportAllowed(boolean passportAllowed) {
        this.passportAllowed = passportAllowed;
    }

    /**
     * The passport processes that have been allowed for the account.
     *
     * @return This returns the passport processes that have been allowed for the account.
     */
    public String getPassportProcesses() {
        return passportProcesses;
    }

    /**
     * The passport processes that have been allowed for the account.
     *
     * @param passportProcesses The passport processes that have been allowed for the account.
     */
    public void setPassportProcesses(String passportProcesses) {
        this.passportProcesses = passportProcesses;
    }

    /**
     * This returns the authorization response code.
     *
     * @return The authorization response code.
     */
    public String getResponseCodeAuthorization() {
        return responseCodeAuthorization;
    }

    /**
     * This sets the authorization response code.
     *
     * @param responseCodeAuthorization The authorization response code.
     */
    public void setResponseCodeAuthorization(String responseCodeAuthorization) {
        this.responseCodeAuthorization = responseCodeAuthorization;
    }

    /**
     * This returns the authorization response message.
     *
     * @return The authorization response message.
     */
    public String getResponseMessageAuthorization() {
        return responseMessageAuthorization;
    }

    /**
     * This sets the authorization response message.
     *
     * @param responseMessageAuthorization The authorization response message.
     */
    public void setResponseMessageAuthorization(String responseMessageAuthorization) {
        this.responseMessageAuthorization = responseMessageAuthorization;
    }

    /**
     * This returns the provider that wrote the software.
     *
     * @return This is the provider that wrote the software.
     */
    public String getSoftwareProvider() {
        return softwareProvider;
    }

    /**
     * This sets the provider that wrote the software.
     *
     * @param softwareProvider This is the provider that wrote the software.
     */
    public void setSoftwareProvider(String softwareProvider) {
        this.softwareProvider = softwareProvider;
    }

    /**
     * This returns the response code from the web server.
     *
     * @return This returns the response code from the web server.
     */
    public String getWebResponseCode() {
        return webResponseCode;
    }

    /**
     * This sets the response code from the web server.
     *
     * @param webResponseCode This sets the response code from the web server.
     */
    public void setWebResponseCode(String webResponseCode) {
        this.webResponseCode = webResponseCode;
    }

    /**
     * This returns the description of the web response.
     *
     * @return This returns the description of the web response.
     */
    public String getWebResponseDescription() {
        return webResponseDescription;
    }

    /**
     * This sets the description of the web response.
     *
     * @param webResponseDescription This sets the description of the web response.
     */
    public void setWebResponseDescription(String webResponseDescription) {
        this.webResponseDescription = webResponseDescription;
    }

    /**
     * This returns facial allowed status, it will be true if the service is available for that account.
     *
     * @return Facial status is returned as a boolean. True means that is available. False means that it is not.
     */
    public boolean isFacialAllowed() {
        return facialAllowed;
    }

    /**
     * This sets facial allowed status. It will be set to true when available. Otherwise it should be set to false.
     *
     * @param facialAllowed Is the service available? It is represented as a boolean.
     */
    public void setFacialAllowed(boolean facialAllowed) {
        this.facialAllowed = facialAllowed;
    }

    /**
     * This returns Assure ID allowed status, it will be true if the service is available for that account.
     *
     * @return Assure ID status is returned as a boolean. True means that is available. False means that it is not.
     */
    public boolean isAssureIDAllowed() {
        return assureIDAllowed;
    }

    /**
     * This sets Assure ID allowed status. It will be set to true when available. Otherwise it should be set to false.
     *
     * @param allowed Is the service available? It is represented as a boolean.
     */
    public void setAssureIDAllowed(boolean allowed) {
        this.assureIDAllowed = allowed;
    }

    /**
     * Static nested holder for the copy helper. It needs no instance of LicenseDetails and can
     * reach the private fields of the instance it copies.
     */
    public static class Factory {
        /**
         * Returns a field-by-field copy of the given instance, or null when the instance is null,
         * so callers must check the result for null. Each field is copied directly rather than
         * through the setters, so any logic later added to a setter is not applied to the copy.
         * The copy can be changed through its setters without affecting the original, because
         * every field is either a boolean or a String and Strings cannot be modified.
         */
        public static LicenseDetails clone(LicenseDetails instance) {
            LicenseDetails retVal = null;
            if (instance != null) {
                // The no-argument constructor leaves every flag false and every String null. The
                // assignments below then overwrite all of them.
                retVal = new LicenseDetails();
                // Every field declared in LicenseDetails must have a matching assignment here. A
                // field left out of this list keeps its default in the copy, which is false for a
                // boolean and null for a String, and nothing reports the gap. The assignments
                // follow the order of the setters rather than the order of the field declarations,
                // so when adding a field, check the whole list instead of only the end of it.
                retVal.accountStatus = instance.accountStatus;
                retVal.addressVerification = instance.addressVerification;
                retVal.barcodeAllowed = instance.barcodeAllowed;
                retVal.barcodeProcesses = instance.barcodeProcesses;
                retVal.companyName = instance.companyName;
                retVal.customerName = instance.customerName;
                retVal.driversLicenseAllowed = instance.driversLicenseAllowed;
                retVal.driversLicenseProcesses = instance.driversLicenseProcesses;
                retVal.email = instance.email;
                retVal.insuranceAllowed = instance.insuranceAllowed;
                retVal.insuranceProcesses = instance.insuranceProcesses;
                retVal.isLicenseKeyActivated = instance.isLicenseKeyActivated;
                retVal.passportAllowed = instance.passportAllowed;
                retVal.passportProcesses = instance.passportProcesses;
                retVal.responseCodeAuthorization = instance.responseCodeAuthorization;
                retVal.responseMessageAuthorization = instance.responseMessageAuthorization;
                retVal.softwareProvider = instance.softwareProvider;
                retVal.webResponseCode = instance.webResponseCode;
                retVal.webResponseDescription = instance.webResponseDescription;
                retVal.facialAllowed = instance.facialAllowed;
                retVal.assureIDAllowed = instance.assureIDAllowed;
            }
            return retVal;
        }
    }
}
