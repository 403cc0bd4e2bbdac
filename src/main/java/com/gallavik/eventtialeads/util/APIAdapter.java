package com.gallavik.eventtialeads.util;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Genera y configura la librería que realizará peticiones al backend.
 */
public class APIAdapter {
    /**
     * The trailing slash is required by Retrofit's baseUrl. Endpoint paths without a leading slash
     * resolve under en/api/. The system property leads.api.url points the app at another backend.
     */
    public final static String BASE_URL = System.getProperty("leads.api.url", "https://connect.leads-api.example/en/api/");

    private static APIAdapter instance;
    private static Retrofit restAdapter;

    protected APIAdapter(){
        // Solo se registran líneas de petición/respuesta. La ruta de stand-reservations lleva el
        // token de sesión, que se oculta.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                HttpLoggingInterceptor.Logger.DEFAULT.log(message.replaceAll("event-accounts/[^/]+/", "event-accounts/***/"));
            }
        });
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        // The Retrofit instance is static but is built here, so createService works only after
        // getInstance has run once.
        restAdapter =  new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Obtiene la instancia generada por la librería.
     * @return La instancia de la clase APIAdapter que tiene un Retrofit configurado.
     */
    public static APIAdapter getInstance(){
        if(instance == null) instance = new APIAdapter();

        return instance;
    }

    /**
     * Obtiene un servicio (proporcionado por una interfaz) registrado en la librería.
     * @param serviceClass Clase a partir de la cual se generará el servicio.
     * @return El servicio definido por medio de la interfaz proporcionada.
     */
    public <T> T createService(Class<T> serviceClass){
        // serviceClass must be an interface.
        return restAdapter.create(serviceClass);
    }
}
