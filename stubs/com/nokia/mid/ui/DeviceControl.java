package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's own DeviceControl, which no registry serves. It would set the
 * phone's backlight; there is none here, so it does nothing.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
