package com.pelteno.insider.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An interactive push as read by InteractiveUtils.getInteractivePayload: its type (2 is a
 * discovery push) and its items, each a map of the item's values such as "image_url". It travels
 * as an intent extra, so it and its fields are Serializable.
 */
public class InteractivePush implements Serializable {
    private final int interactivePushType;
    private final ArrayList<HashMap<String, String>> mapList;

    public InteractivePush(int interactivePushType, ArrayList<HashMap<String, String>> mapList) {
        this.interactivePushType = interactivePushType;
        this.mapList = mapList;
    }

    public int getInteractivePushType() {
        return interactivePushType;
    }

    public ArrayList<HashMap<String, String>> getMapList() {
        return mapList;
    }
}
