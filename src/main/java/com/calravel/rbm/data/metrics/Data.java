/*
 * Holds one metrics record and maps it to and from a "metric" XML element with Simple XML, with
 * every element optional. Callers build a record by chaining of, depth, details, actionDetails and
 * audioPosition, each of which sets a field and returns the same object. The action type and
 * detail are kept as objects and reach the XML only as names, through the annotated getter and
 * setter pairs for "action-type" and "action-detail".
 */
package com.calravel.rbm.data.metrics;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * "metric" xml node: one metrics record posted to /user/metrics.xml.
 */
@Root(name = "metric", strict = false)
public class Data {

    public enum NetworkType {
        WIFI,
        Cell,
        Network
    }

    @Element(name = "record-id", required = false)
    public int recordId;
    @Element(name = "os-name", required = false)
    public String osName;
    @Element(name = "os-version", required = false)
    public String osVersion;
    @Element(name = "device-id", required = false)
    public String deviceId;
    @Element(name = "device-type", required = false)
    public String deviceType;
    @Element(name = "network-type", required = false)
    public NetworkType networkType;
    @Element(name = "station-id", required = false)
    public int stationId;
    @Element(name = "app-name", required = false)
    public String appName;
    @Element(name = "app-version", required = false)
    public String appVersion;
    /**
     * These two fields are not annotated; they are written and read as names through
     * getActionTypeName, setActionTypeName, getActionDetailName and setActionDetailName below.
     */
    public Action.Type<?> actionType;
    public Action.Detail actionDetail;
    @Element(name = "action-level", required = false)
    public int actionLevel;
    @Element(name = "audio-detail", required = false)
    public String audioDetail;
    @Element(name = "details", required = false)
    public String details;
    /**
     * Boxed so the element can be absent: it stays null until audioPosition sets it or the XML
     * supplies it.
     */
    @Element(name = "audio-position", required = false)
    public Long audioPosition;

    public Data() {
    }

    public Data(int recordId) {
        this.recordId = recordId;
    }

    public Data of(Action action) {
        actionType = action.type;
        actionDetail = action.detail;
        return this;
    }

    public Data depth(int level) {
        actionLevel = level;
        return this;
    }

    public Data details(Object value) {
        // Null stays null rather than becoming the text "null"; any other value uses its
        // String.valueOf form, so 42 gives "42".
        details = value == null ? null : String.valueOf(value);
        return this;
    }

    public Data actionDetails(Action.Detail detail) {
        actionDetail = detail;
        return this;
    }

    /**
     * Playback position in milliseconds.
     */
    public Data audioPosition(long position) {
        audioPosition = position;
        return this;
    }

    /**
     * Takes every field of origin except the record id.
     */
    public Data copyFrom(Data origin) {
        // recordId is skipped, so the copy keeps the id it was constructed with; the type and
        // detail references are shared with origin.
        osName = origin.osName;
        osVersion = origin.osVersion;
        deviceId = origin.deviceId;
        deviceType = origin.deviceType;
        networkType = origin.networkType;
        stationId = origin.stationId;
        appName = origin.appName;
        appVersion = origin.appVersion;
        actionType = origin.actionType;
        actionDetail = origin.actionDetail;
        actionLevel = origin.actionLevel;
        audioDetail = origin.audioDetail;
        details = origin.details;
        audioPosition = origin.audioPosition;
        return this;
    }

    @Element(name = "action-type", required = false)
    public String getActionTypeName() {
        return actionType == null ? null : actionType.name();
    }

    @Element(name = "action-type", required = false)
    public void setActionTypeName(String name) {
        // An unknown name makes Action.Type.valueOf return null, so the record then has no action
        // type.
        actionType = name == null ? null : Action.Type.valueOf(name);
    }

    @Element(name = "action-detail", required = false)
    public String getActionDetailName() {
        return actionDetail == null ? null : actionDetail.name();
    }

    @Element(name = "action-detail", required = false)
    public void setActionDetailName(String name) {
        // Cleared first, so an unknown name leaves null rather than a detail set earlier.
        actionDetail = null;
        if (name == null) return;
        // User and Audio share no constant names, so at most one of the two loops assigns a value.
        for (Action.User user : Action.User.values()) {
            if (user.name().equals(name)) actionDetail = user;
        }
        for (Action.Audio audio : Action.Audio.values()) {
            if (audio.name().equals(name)) actionDetail = audio;
        }
    }
}
