/*
 * Carries web request settings with defaults from init. getInstance returns one shared object that
 * init resets on every call, overwriting earlier changes.
 */
package com.norrilin.mobilesdk;

public class WebRequestOptions {
    static private WebRequestOptions instance = new WebRequestOptions();

    public int norrilinCardType;
    public boolean faceDetec;
    public boolean signDetec;
    public int iRegion;
    public int DPI;
    public int stateID;
    public boolean autoDetectState;
    public boolean reformatImage;
    public int reformatImageColor;
    public boolean cropImage;

    static public WebRequestOptions getInstance() {

        if (instance == null) {

            instance = new WebRequestOptions();

        }

        instance.init();

        return instance;
    }

    /**
     * A WebRequestOptions made with new keeps zero and false in every field until init runs, so
     * DPI starts at 0, not 150.
     */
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
        cropImage = false;
    }

}
