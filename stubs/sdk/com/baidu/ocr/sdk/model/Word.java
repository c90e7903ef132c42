// Stand-in for the Baidu OCR Android SDK (not served): a recognised line with its box (Gson keys words, location).
package com.baidu.ocr.sdk.model;

public class Word extends WordSimple {
    private Location location;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
