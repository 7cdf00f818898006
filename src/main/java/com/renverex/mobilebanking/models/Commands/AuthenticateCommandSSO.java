/*
 * Builds a JSON request string with a fixed objectType and programId and the access token from the
 * constructor; unlike the other commands it does not extend BaseCommand.
 */
package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateCommandSSO {

    @SerializedName("objectType")
    private String objectType = "AuthenticateUsingAccessToken";

    @SerializedName("programId")
    private int programId = 3901;

    @SerializedName("accessToken")
    private String accessToken;

    public AuthenticateCommandSSO(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Writes the keys by hand with org.json, so the SerializedName annotations have no effect on
     * this output.
     */
    public String toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("objectType", objectType);
            json.put("programId", programId);
            json.put("accessToken", accessToken);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return json.toString();
    }


}
