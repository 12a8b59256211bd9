/*
 * Carries the settings for an image-processing request, with init supplying the defaults.
 * getInstance hands out one shared object and calls init on it each time, so every call discards
 * whatever a previous caller set.
 */
package com.norrilin.mobilesdk;

public class ProcessImageRequestOptions {

    static private ProcessImageRequestOptions instance = new ProcessImageRequestOptions();


    public int norrilinCardType;
    public boolean faceDetec;
    public boolean signDetec;
    public int iRegion;
    public int DPI;
    public int stateID;
    public boolean autoDetectState;
    public boolean reformatImage;
    public int reformatImageColor;
    /**
     * imageSource has no setter and changes only through init.
     */
    private int imageSource;
    public boolean cropImage;
    public boolean logTransaction;
    public int imageSettings;

    static public ProcessImageRequestOptions getInstance() {

        if (instance == null) {

            instance = new ProcessImageRequestOptions();

        }

        instance.init();

        return instance;
    }

    /**
     * Sets only imageSettings. The other fields keep Java defaults (DPI 0, card type 0, faceDetec
     * false) until init is called.
     */
    public ProcessImageRequestOptions()
    {
        imageSettings = -1;
    }

    public void init()
    {
        norrilinCardType = CardType.DRIVERS_LICENSE;
        faceDetec = true;
        signDetec = true;
        iRegion = 0;
        DPI = 150;
        stateID = -1;  //state id
        autoDetectState = true;
        reformatImage = false;
        reformatImageColor = 0;
        imageSource = 101;
        cropImage = false;
        logTransaction = false;
        imageSettings = -1;
    }

    public int getImageSource(){
        return imageSource;
    }
}
