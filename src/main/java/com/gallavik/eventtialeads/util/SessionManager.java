package com.gallavik.eventtialeads.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Maneja la sesión del usuario. Permite registrar y obtener datos del mismo.
 */
public class SessionManager {
    private final static String KEY_TOKEN = "api_token";
    private final static String KEY_IS_LOGGED = "is_logged_in";
    private final static String KEY_ACTIVATION_CODE = "activation_code";
    private final static String KEY_STAND_UUID = "current_stand_uuid";

    private final static String PREF_NAME = "session_manager";
    // Modo privado para las SharedPreferences.
    private final static int PRIVATE_MODE = Context.MODE_PRIVATE;

    private static SessionManager instance;

    private Context context;
    // Objeto de las SharedPreferences usado para guardar los datos de sesión del usuario.
    private SharedPreferences pref;
    // Objeto para poder editar los datos guardados en las SharedPreferences.
    private SharedPreferences.Editor editor;

    protected SessionManager(Context context){
        this.context = context;

        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is shared by all methods, so changes staged by any method are written by the
        // next commit.
        editor = pref.edit();
    }

    /**
     * Obtiene la instancia de SessionManager para poder realizar la gestión del usuario.
     * @param context Contexto a usar para todas las operaciones.
     * @return La instancia inicializada de SessionManager.
     */
    public static SessionManager getInstance(Context context){
        // Only the first call's context is kept, and later calls ignore their argument.
        if(instance == null) instance = new SessionManager(context);

        return instance;
    }

    /**
     * Returns null until getInstance(Context) has been called once.
     */
    public static SessionManager getInstance(){
        return instance;
    }

    /**
     * Crea el registro de la sesión del usuario en las SharedPreferences.
     * @param token Token recibido del backend.
     * @param activationCode código de activación asignado al asistente.
     */
    public void createLoginSession(String token, String activationCode){
        editor.putString(KEY_TOKEN, token);
        editor.putBoolean(KEY_IS_LOGGED, true);
        editor.putString(KEY_ACTIVATION_CODE, activationCode);

        // commit writes synchronously, and its success result is ignored.
        editor.commit();
    }

    /**
     * Registra el UUID del stand al que está registrado el asistente.
     * @param standUuid UUID del stand.
     */
    public void setCurrentStandUuid(String standUuid){
        editor.putString(KEY_STAND_UUID, standUuid);

        editor.commit();
    }

    /**
     * Borra el registro de la sesión del usuario en las SharedPreferences.
     * @return true por defecto.
     */
    public boolean logoutUser(){
        try{
            // Clears every key in this preferences file, including the stand UUID and the
            // activation code, not only the token.
            editor.clear();
            editor.commit();
        }catch (Exception exc){

        }

        // Returns true even if the commit failed or threw.
        return true;
    }

    /**
     * Verifica si la sesión del usuario está iniciada o no.
     * @return true si hay una sesión existente, false si no existe.
     */
    public boolean isLoggedIn(){
        // False when nothing was stored, or after logoutUser.
        return pref.getBoolean(KEY_IS_LOGGED, false);
    }

    /**
     * Obtiene el token de sesión guardado.
     * @return El token de sesión si existe, sino retorna null.
     */
    public String getLoginToken(){
        return pref.getString(KEY_TOKEN, null);
    }

    /**
     * Obtiene el UUID del stand guardado.
     * @return El UUID del stand si existe, sino retorna null.
     */
    public String getCurrentStandUuid(){
        return pref.getString(KEY_STAND_UUID, null);
    }
}
