/*
 * Abstract base for scanned documents, holding an error message, four location test results that
 * start at 2, and two aspect ratio constants; subclasses decide what isEmpty means.
 */
package com.norrilin.mobilesdk;

public abstract class Card {

    public static final float PASSPORT_CARD_ASPECT_RATIO = 0.677f;
    public static final float DRIVERS_LICENSE_CARD_ASPECT_RATIO = 0.637f;

    private String errorCard;


    public int idLocationStateTestResult = 2, idLocationCountryTestResult = 2,
            idLocationCityTestResult = 2, idLocationZipcodeTestResult = 2;

    public String getErrorCard() {
        return errorCard;
    }

    public void setErrorCard(String errorCard) {
        this.errorCard = errorCard;
    }

    public abstract boolean isEmpty();

}
