/*
 * Lazily created singleton that holds one scale value, 1 until setScale stores another; every
 * caller of getInstance shares the same value.
 */
package com.zallelix.xcahost.webcamview;

/**
 * XCWebCamViewHandler class keeps the scale (density) of the XCWebCamView elements on screen
 */
public class XCWebCamViewHandler {
    private static XCWebCamViewHandler instance;
    private float scale = 1;

    public static synchronized XCWebCamViewHandler getInstance() {
        if (instance == null) {
            instance = new XCWebCamViewHandler();
        }
        return instance;
    }

    public void setScale(float scale) throws IllegalAccessException {
        this.scale = scale;
    }
}
