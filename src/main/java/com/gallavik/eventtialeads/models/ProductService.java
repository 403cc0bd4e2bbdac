/*
 * Caches a stand's products and services in the ActiveAndroid product_services table and refreshes
 * them from the server. fetchProductServices asks for the login token's stand reservations, stores
 * the first stand uuid as the session's current stand, and then downloadProductServices fetches
 * that stand's list. The download replaces each stored row that has the same id and reloads
 * MemoryManager.productServices from the table. The JSON constructor maps one server item and
 * takes its stand from the session, so the current stand has to be set before it runs.
 * getCustomFieldsHash exposes the values of the fields JSON by position.
 */
package com.gallavik.eventtialeads.models;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallavik.eventtialeads.util.APIAdapter;
import com.gallavik.eventtialeads.util.MemoryManager;
import com.gallavik.eventtialeads.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

@Table(name = "product_services")
public class ProductService extends Model {
    public static final String TAG_PRODUCT_SERVICE_ID = "id";
    public static final String TAG_FIELDS = "fields";
    public static final String TAG_STAND_UUID = "stand_uuid";
    public static final String TAG_IMAGE_FILENAME = "image_filename";
    public static final String TAG_THUMBNAIL_URL = "thumbnail_url";
    public static final String TAG_DESCRIPTION = "description";
    public static final String TAG_NAME = "name";
    public static final String TAG_IMAGES = "images";
    public static final String TAG_THUMBNAIL2X_URL = "thumbnail2x_url";

    public static List<ProductService> getAll(String standUuid_) {
        return new Select().from(ProductService.class).where("stand_uuid = ?", standUuid_).execute();
    }

    /**
     * Indexed for the product_service_id lookup in findByProductId.
     */
    @Column(index = true, name = "product_service_id")
    private long productServiceId;

    /**
     * Holds a JSON object string whose values getCustomFieldsHash reads.
     */
    @Column(name = "fields")
    private String fields;

    @Column(name = "image_filename")
    private String imageFileName;

    @Column(name = "stand_uuid")
    private String standUuid;

    @Column(name = "thumbnail_url")
    private String thumbnailUrl;

    /**
     * Filled from the images entry's thumbnail2x_url.
     */
    @Column(name = "thumbnail2x_url")
    private String thumbnail2XlUrl; // 2xlarger size

    public ProductService() {

    }

    public ProductService(long productServiceId_, String fields_, String imageFileName_, String standUuid_, String thumbnailUrl_, String thumbnail2xlUrl_) {
        super();
        this.productServiceId = productServiceId_;
        this.fields = fields_;
        this.imageFileName = imageFileName_;
        this.standUuid = standUuid_;
        this.thumbnailUrl = thumbnailUrl_;
        this.thumbnail2XlUrl = thumbnail2xlUrl_;
    }

    /**
     * Reads id, then the first images entry, then fields, and stops at the first JSONException.
     * For example, an empty images array throws after the id is set, which leaves fields null, so
     * downloadProductServices does not save the item.
     */
    public ProductService(String ProductServiceJsonString) {

        JSONObject ProductServiceJson = null;
        this.productServiceId = 0;
        try {
            ProductServiceJson = new JSONObject(ProductServiceJsonString);
            productServiceId = ProductServiceJson.getLong(TAG_PRODUCT_SERVICE_ID);
            JSONObject imageJson = ProductServiceJson.getJSONArray(TAG_IMAGES).getJSONObject(0);
            if(imageJson == null) {
            } else {
                this.imageFileName = imageJson.getString(TAG_IMAGE_FILENAME);
                this.thumbnail2XlUrl = imageJson.getString(TAG_THUMBNAIL2X_URL);
                this.thumbnailUrl = imageJson.getString(TAG_THUMBNAIL_URL);
            }
            this.fields = ProductServiceJson.getString(TAG_FIELDS);
            // The stand comes from the session, not from the JSON.
            this.standUuid = SessionManager.getInstance().getCurrentStandUuid();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getProductServiceId() {
        return productServiceId;
    }

    public void setProductServiceId(long productServiceId) {
        this.productServiceId = productServiceId;
    }

    /**
     * Takes an int; downloadProductServices reads the server id with getAsInt to match.
     */
    public static ProductService findByProductId(int productServiceId) {
        return new Select().from(ProductService.class).where("product_service_id = ?", productServiceId).executeSingle();
    }


    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getStandUuid() {
        return standUuid;
    }

    public void setStandUuid(String standUuid) {
        this.standUuid = standUuid;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnail2XlUrl() {
        return thumbnail2XlUrl;
    }

    public void setThumbnail2XlUrl(String thumbnail2XlUrl) {
        this.thumbnail2XlUrl = thumbnail2XlUrl;
    }


    /**
     * Not a column; it is built on the first getCustomFieldsHash call and reused afterwards.
     */
    private HashMap<String, String> hashMapFields;
    /**
     * Re-keys the values of fields by their position in keys() order, so {"a":"x","b":"y"} gives
     * {"0":"x","1":"y"} and the original keys are dropped. A parse failure is logged and whatever
     * was collected is cached.
     */
    public HashMap<String, String> getCustomFieldsHash() {
        if(this.hashMapFields != null) {
            return this.hashMapFields;
        }
        HashMap<String, String> items = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(this.fields);
            Iterator iterator = jsonObject.keys();
            int i = 0;
            while (iterator.hasNext()) {
                String currentKey = (String) iterator.next();
                items.put("" + i, jsonObject.getString(currentKey));
                i++;
            }
        } catch (JSONException e) {
            Log.i("Eventtia Leads", "Can't parse the Json");
        }
        this.hashMapFields = items;
        return items;
    }

    /**
     * Nothing happens when no stand uuid comes back. The current stand is set before the download
     * because the JSON constructor and the final reload both read it from the session.
     */
    public static void fetchProductServices() {
        SessionManager manager = SessionManager.getInstance();
        String standUuid = getStandReservations();
        if(standUuid != null) {
            manager.setCurrentStandUuid(standUuid);
            downloadProductServices(standUuid);
        }
    }

    /**
     * The path segment is the session's login token.
     */
    public interface StandReservationApi {
        @GET("event-accounts/{login_token}/stand-reservations")
        Call<JsonElement> get(@Path("login_token") String logintToken);
    }

    /**
     * Returns the first entry of the body's uuids array. A null body, an empty array, a
     * non-success response or any exception returns null; a body with no uuids key throws into the
     * catch.
     */
    public static String getStandReservations() {
        StandReservationApi service = APIAdapter.getInstance().createService(StandReservationApi.class);
        try {
            Call<JsonElement> callResult = service.get(SessionManager.getInstance().getLoginToken());
            Response<JsonElement> response = callResult.execute();
            if(response.isSuccessful()) {

                JsonElement jsonResponse = response.body();
                if(jsonResponse.isJsonNull()) {
                    Log.e("Session manager", "Something happen with the request");
                    return null;
                }
                JsonArray standUuidsJson = jsonResponse.getAsJsonObject().getAsJsonArray("uuids");
                if(standUuidsJson.isJsonNull() || standUuidsJson.size() == 0) {
                    Log.d("Response", "No Stand Uuuids");
                    return null;
                }
                Log.d("Response", "Stand Uuuids => " + standUuidsJson.get(0).getAsString());
                return standUuidsJson.get(0).getAsString();

            } else {
                Log.e("Error", response.message());
            }
        }catch (Exception ex) {
            Log.e("Error", String.valueOf(ex.getLocalizedMessage()));
        }

        return null;
    }

    public interface ProductServiceApi {
        @GET("stands/{stand_uuid}/products-services")
        Call<JsonElement> get(@Path("stand_uuid") String standUuid);
    }

    /**
     * Returns without a request for a null or empty stand.
     */
    public static void downloadProductServices(String standUuid) {
        if(standUuid == null || standUuid.isEmpty()) {
            return;
        }
        try {
            ProductServiceApi service = APIAdapter.getInstance().createService(ProductServiceApi.class);
            Call<JsonElement> callResult = service.get(standUuid);
            Response<JsonElement> response = callResult.execute();
            if(response.isSuccessful()) {

                JsonElement jsonResponse = response.body();
                if(jsonResponse.isJsonNull()) {
                    Log.e("Session manager", "Something happen with the request");
                    return;
                }
                JsonArray jsonArray =  jsonResponse.getAsJsonArray();
                ArrayList<ProductService> items =  new ArrayList<>();
                for(int i = 0; i < jsonArray.size(); i++) {
                    JsonObject currentProduct = jsonArray.get(i).getAsJsonObject();
                    // The stored row with this id is deleted before the new one is built, so a
                    // later failure to read fields leaves the item with no row.
                    ProductService oldProduct = findByProductId(currentProduct.getAsJsonPrimitive(ProductService.TAG_PRODUCT_SERVICE_ID).getAsInt());
                    if(oldProduct != null) {
                        oldProduct.delete();
                    }
                    ProductService newProduct = new ProductService(currentProduct.toString());
                    // Items whose fields could not be read are not saved.
                    if(newProduct.fields != null) {
                        Log.d("Saving", newProduct.fields);
                        newProduct.save();
                    }
                }
                // Reloads the cache from the table for the session's current stand, which may
                // differ from the standUuid argument.
                MemoryManager.productServices = ProductService.getAll(SessionManager.getInstance().getCurrentStandUuid());
                Log.d("Response", jsonArray.toString());

            } else {
                Log.e("Error", response.message());
            }
        }catch (Exception ex) {
            Log.e("Error", String.valueOf(ex.getLocalizedMessage()));
        }
    }
}
