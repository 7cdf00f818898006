/*
 * Plain serializable holder for a device's API key, id, nickname and type string, plus public
 * string constants named for mobile platforms.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

/**
 * Data type used in API for Device list
 */

public class Device implements Serializable {

    public String apiKey;
    public String deviceId;
    public String nickname;
    public String type;
    public static final String TYPE_ANDROID = "ANDROID";
    public static final String TYPE_WINDOWS_PHONE = "WINDOWS_PHONE";
    public static final String TYPE_IOS = "IOS";
    public static final String TYPE_SYMBIAN = "SYMBIAN";
    public static final String TYPE_WEBOS = "WEBOS";

}
