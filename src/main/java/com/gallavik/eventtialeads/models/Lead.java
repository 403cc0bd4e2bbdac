/*
 * Persists leads in the ActiveAndroid "leads" table, each tied to a stand by standUuid and
 * identified by a uuid, and sends them to the server. Leads come from QR text through leadFromQR,
 * which reuses a stored lead with the same uuid for the session's current stand, or from the
 * constructors. getAll, filter, findByUuid and findByLeadId read them back from the database.
 * toJson builds the Gson payload that transmit posts and that getRawData gathers into an indented
 * JSON array. Chosen products are kept as a JSON array string of ids, which
 * currentSelectedProducts turns back into a set.
 */
package com.gallavik.eventtialeads.models;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallavik.eventtialeads.util.APIAdapter;
import com.gallavik.eventtialeads.util.SessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

@Table(name = "leads")
public class Lead extends Model implements Comparable<Lead> {

    public static final String TAG_LEAD_ID = "id";
    public static final String TAG_NAME = "name";
    public static final String TAG_PHONE = "phone";
    public static final String TAG_EMAIL = "email";
    public static final String TAG_COMPANY = "company";
    public static final String TAG_UUID = "uuid";
    public static final String TAG_POSITION = "position";
    public static final String TAG_CREATED_AT = "created_at";
    public static final String TAG_PRIORITY = "priority";
    public static final String TAG_PRODUCTS = "product_services";
    public static final String TAG_NOTES = "notes";
    public static final String TAG_STAND_UUID = "stand_uuid";
    public static final String TAG_READ_DATE = "read_date";
    public static final String TAG_TRANSMITED = "transmited";


    /**
     * Indexed so the lead_id lookup in findByLeadId can use the index.
     */
    @Column(index = true, name = "lead_id")
    private long leadId;

    @Column(name = "name")
    private String name;

    @Column(name = "phone")
    private String phone;

    @Column(name = "email")
    private String email;

    @Column(name = "company")
    private String company;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "position")
    private String position;

    @Column(name = "created_at")
    private long created_at;

    /**
     * New leads start at LOW, which stores 3; getPriorityColor and Priority share the same 1 to 3
     * scale.
     */
    @Column(name = "priority")
    private int priority = Priority.LOW.getPriority();

    @Column(name = "product_services")
    private String products; // JSON array of product ids

    @Column(name = "notes")
    private String notes;


    @Column(name = "stand_uuid")
    private String standUuid;

    /**
     * Set only by transmit, after the server reports no errors.
     */
    @Column(name = "transmited")
    private boolean transmited;

    /**
     * Gives every lead built this way a random uuid, which equals and findByUuid treat as its
     * identity.
     */
    public Lead () {
        super();
        uuid = (UUID.randomUUID()).toString();
    }

    /**
     * The short priority_ widens to the int column; callers pass Priority values.
     */
    public Lead(long leadId_, String name_, String phone_, String email_, String company_, String uuid_, String position_,
                long created_at_, short priority_, String products_, String notes_, String standUuid_) {
        super();
        this.leadId = leadId_;
        this.name = name_;
        this.phone = phone_;
        this.email = email_;
        this.company = company_;
        this.uuid = uuid_;
        this.position = position_;
        this.created_at = created_at_;
        this.priority = priority_;
        this.products = products_;
        this.notes = notes_;
        this.standUuid = standUuid_;
    }

    /**
     * Splits on a literal pipe (the character class keeps | from meaning regex alternation), and
     * the -1 limit keeps trailing empty fields, so "u1|Ann|a@x|Acme|" gives five parts and phone
     * "". Fewer than four parts returns null. A known uuid for the current stand returns the
     * stored lead with the QR values ignored. A new lead is neither saved nor given a standUuid
     * here.
     */
    public static Lead leadFromQR(String qrData) {
        String[] parts = qrData.split("[|]", -1);
        Lead result = null;
        if(parts.length >= 4) {
            result = findByUuid(parts[0], SessionManager.getInstance().getCurrentStandUuid());
            if (result != null) {
                return result;
            }
            result = new Lead();
            result.uuid = parts[0];
            result.name = parts[1];
            result.email = parts[2];
            result.company = parts[3];
            if(parts.length == 5) {
                result.phone = parts[4];
            }
        }
        return result;
    }

    /**
     * Both uuid and stand must match; a null for either returns null without querying.
     */
    public static Lead findByUuid(String uuid_, String standUuid_) {
        if(standUuid_ == null || uuid_ == null) {
            return null;
        }
        return new Select().from(Lead.class).where("uuid = ? and stand_uuid = ?", uuid_, standUuid_).executeSingle();
    }

    public long getLeadId() {
        return leadId;
    }

    public void setLeadId(long leadId) {
        this.leadId = leadId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getProducts() {
        return products;
    }

    public void setProducts(String products) {
        this.products = products;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStandUuid() {
        return standUuid;
    }

    public void setStandUuid(String standUuid) {
        this.standUuid = standUuid;
    }

    /**
     * Sends name, contact, company, uuid, notes, priority, products and stand; leadId, position,
     * created_at and transmited are left out. Any exception, such as products text that is not a
     * JSON array, is logged and the object built so far is returned.
     */
    public JsonObject toJson () {
        JsonObject leadJson = new JsonObject();
        try {
            leadJson.addProperty(Lead.TAG_NAME, this.name);
            leadJson.addProperty(Lead.TAG_PHONE, this.phone);
            leadJson.addProperty(Lead.TAG_EMAIL, this.email);
            leadJson.addProperty(Lead.TAG_COMPANY, this.company);
            leadJson.addProperty(Lead.TAG_UUID, this.uuid);
            leadJson.addProperty(Lead.TAG_NOTES, this.notes);
            leadJson.addProperty(Lead.TAG_NOTES, this.notes);
            // Priority is sent as a string, so LOW goes out as "3".
            leadJson.addProperty(Lead.TAG_PRIORITY, "" + this.priority);
            if(this.products != null){
                leadJson.add(Lead.TAG_PRODUCTS, new JsonParser().parse(this.products).getAsJsonArray());
            }
            leadJson.addProperty(Lead.TAG_STAND_UUID, this.standUuid);

        } catch (Exception e) {
            Log.e("Parsing error", e.getMessage());
        }
        return leadJson;
    }

    /**
     * A lower number means a higher priority; the int is what the priority column stores.
     */
    public enum Priority {
        HIGH(1), MEDIUM(2), LOW(3);

        private final int priority;

        Priority(int priority) {
            this.priority = priority;
        }

        public int getPriority() { return priority; }
    }

    public static Lead findByLeadId(long leadId_) {
        return new Select().from(Lead.class).where("lead_id = ?", leadId_).executeSingle();
    }

    /**
     * Maps the stored values 1, 2 and 3 to fixed colour strings; any other value gets the default
     * colour.
     */
    public String getPriorityColor() {
        switch (this.priority) {
            case 1: return "#FB101A";
            case 2: return "#FD992D";
            case 3: return "#1FA824";
            default: return "#BB622280";
        }
    }

    /**
     * Returns the stand's leads ordered by name, with an empty list in place of a null result.
     */
    public static List<Lead> getAll(String standUuid_) {
        List<Lead> leads = new Select().from(Lead.class).where("stand_uuid = ?", standUuid_).orderBy("name").execute();
        if(leads == null) {
            leads = new ArrayList<>();
        }
        return leads;
    }

    /**
     * Parses products as a JSON array of longs, so "[3,7]" gives {3, 7}; null products give an
     * empty set, and a parse error is printed and the ids read before it are kept.
     */
    public HashSet<Long> currentSelectedProducts() {
        HashSet<Long> result = new HashSet<>();
        if(this.products != null) {
            try {
                JSONArray jsonArray = new JSONArray(products);
                for(int i = 0; i < jsonArray.length(); i++) {
                    result.add(jsonArray.getLong(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Blocks on the network. The lead is posted to the session's current stand, not to its own
     * standUuid. It is marked transmitted and saved only when the response's errors are null or
     * an empty array. Any failure, including a missing current stand, returns false.
     */
    public boolean transmit() {
        if(SessionManager.getInstance().getCurrentStandUuid() == null) {
            return false;
        }
        LeadApi service = APIAdapter.getInstance().createService(LeadApi.class);
        boolean result = false;
        try {
            // The target stand is read from the session again here.
            Call<JsonElement> callResult = service.add(SessionManager.getInstance().getCurrentStandUuid(), this.toJson());
            Response<JsonElement> response = callResult.execute();
            if(response.isSuccessful()) {

                JsonElement jsonResponse = response.body();
                if(jsonResponse.isJsonNull()) {
                    Log.e("Session manager", "Something happen with the request");
                    return false;
                }
                Log.d("Response", jsonResponse.toString());
                // A body with no errors key makes errors null, and the next line throws into the
                // catch, so transmit returns false.
                JsonElement errors = jsonResponse.getAsJsonObject().get("errors");
                if(errors.isJsonNull() || errors.getAsJsonArray().size() == 0) {
                    result = true;
                    this.transmited = true;
                    // save() persists the transmited flag together with the rest of the row.
                    this.save();
                }

            } else {
                Log.e("Error", response.message());
            }
        }catch (Exception ex) {
            Log.e("Error", String.valueOf(ex.getLocalizedMessage()));
        }

        return result;
    }

    /**
     * Posts one lead's JSON to the given stand's leads/add endpoint.
     */
    public interface LeadApi {
        @Headers("Content-Type: application/json")
        @POST("stands/{stand_uuid}/leads/add")
        Call<JsonElement> add(@Path("stand_uuid") String standUuid, @Body JsonObject leadJson);
    }

    /**
     * Builds a JSON array of every lead for the stand and returns it indented by two spaces; if a
     * JSONException occurs, the array built so far is returned unindented.
     */
    public static String getRawData(String standUuid_) {
        JSONArray result = new JSONArray();
        List<Lead> leads = getAll(standUuid_);
        try {
            for (Lead lead : leads) {
                // As org.json objects: a Gson object would be written as one quoted string.
                result.put(new JSONObject(lead.toJson().toString()));
            }
            return result.toString(2);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return result.toString();
        }
    }

    public boolean isTransmited() {
        return transmited;
    }

    /**
     * Orders by name without regard to case, so "acme" and "Acme" compare as equal.
     */
    @Override
    public int compareTo(Lead another) {
        return this.getName().toLowerCase().compareTo(another.getName().toLowerCase());
    }

    /**
     * Equality rests on uuid alone, so two leads with the same uuid are equal whatever their other
     * fields hold.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean sameSame = false;

        if (object instanceof Lead)
        {
            Lead lead = (Lead) object;
            sameSame = this.uuid.equals(lead.uuid);
        }

        return sameSame;
    }

    /**
     * An empty or null query returns every lead of the current stand. Any other query matches it
     * as a substring of name or company within that stand, so "ac" becomes "%ac%" and matches
     * "Acme" through SQLite LIKE, which ignores ASCII case.
     */
    public static List<Lead> filter(String query) {
        if(query == null || query.isEmpty()) {
            return getAll(SessionManager.getInstance().getCurrentStandUuid());
        }
        // The search text is bound as an argument, never concatenated into the SQL
        String pattern = "%" + query + "%";
        // Logs the generated SQL for debugging.
        Log.d("qQUERY EXUCUTED" , new Select().from(Lead.class).where("name like ? or company like ?", pattern, pattern).toSql());
        return new Select().from(Lead.class).where("(name like ? or company like ?) and stand_uuid = ? ", pattern, pattern, SessionManager.getInstance().getCurrentStandUuid()).execute();
    }
}
