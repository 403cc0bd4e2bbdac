/*
 * Logs an event account in against the server's event-accounts/login endpoint and logs it out,
 * with the shared SessionManager singleton holding the session. An EventAccount keeps the
 * username, password and activation code given at construction. logIn posts them as form fields
 * together with the device's Android ID and runs the call synchronously on the calling thread.
 * Only an answer that carries a token and no message stores that token and the activation code in
 * the session. logOut hands the whole job to SessionManager.
 */
package com.gallavik.eventtialeads.models;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonElement;
import com.gallavik.eventtialeads.util.APIAdapter;
import com.gallavik.eventtialeads.util.SessionManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Methods for login and logout are here. It takes care of
 * saving sessions
 *
 */
public class EventAccount {

    /**
     * Retrofit interface that APIAdapter turns into a client; the form field names come from the
     * constants declared below.
     */
    public interface EventAccountApi {
        @FormUrlEncoded // REST Posting params
        @POST("event-accounts/login")
        Call<JsonElement> login(@Field(USER_NAME) String username, @Field(PASSWORD) String password, @Field(ACTIVATION_CODE) String activationCode, @Field(DEVICE_ID) String deviceId);
    }

    private String username;
    private String password;
    private String activationCode;

    public EventAccount(String username_, String password_, String activationCode_) {
        username = username_;
        this.password = password_;
        this.activationCode = activationCode_;
    }

    public static final String USER_NAME = "username";
    public static final String PASSWORD = "password";
    public static final String ACTIVATION_CODE = "activation_code";
    public static final String DEVICE_ID = "device_id";


    /**
     * Keys read from the server's login answer.
     */
    public static final String TOKEN = "token";
    public static final String MESSAGE = "message";



    /**
     * Returns null when a session already exists or the body is JSON null, and otherwise the
     * parsed answer or error body; for {"token":null} the getString(MESSAGE) call throws, the
     * catch swallows it, and that answer comes back with no session created.
     */
    public JSONObject logIn(Context context) throws JSONException {
        if(SessionManager.getInstance().isLoggedIn()) {
            Log.d("Session Manager", "Already logged in");
            return null;
        }
        EventAccountApi service = APIAdapter.getInstance().createService(EventAccountApi.class);

        JSONObject serverAnswer = null;

        try {
            // The Android ID goes to the server as device_id alongside the credentials.
            String deviceId =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            Call<JsonElement> callResult = service.login(username, password, activationCode, deviceId);

            // execute() blocks until the server answers.
            Response<JsonElement> response = callResult.execute();
            if(response.isSuccessful()) {

                JsonElement jsonResponse = response.body();
                if(jsonResponse.isJsonNull()) {
                    Log.e("Session manager", "Something happen with the request");
                    return null;
                }
                serverAnswer = new JSONObject(jsonResponse.toString());

                Log.d("Response Messages", serverAnswer.optString(MESSAGE));
                // A session is created only when a token is present and message is null or absent.
                // Any message counts as a failure, even if a token came with it.
                if(serverAnswer.isNull(TOKEN) || !serverAnswer.isNull(MESSAGE)){
                    Log.e("Session manager", serverAnswer.getString(MESSAGE));
                } else {
                    SessionManager.getInstance().createLoginSession(serverAnswer.getString(TOKEN), activationCode);
                    Log.d("Session manager", "Session created - Logged user " + username);
                }

            } else {
                // A non-2xx error body is parsed too, so callers can read the server's error JSON;
                // if that body is not JSON the exception is caught and null is returned.
                serverAnswer = new JSONObject(response.errorBody().string());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serverAnswer;
    }

    /**
     * Returns whatever SessionManager.logoutUser reports.
     */
    public static boolean logOut() {
        return SessionManager.getInstance().logoutUser();
    }

}
