/*
 * Wraps a SOAP 1.1 web service so that each public static method is one remote operation. Each
 * method builds a SoapObject named after the operation, adds string parameters, and hands it with
 * the matching action to request(). request() sends it to the endpoint and returns the envelope's
 * response, or null if the call failed. Read methods walk a named table child of that response and
 * copy each row's string properties into model objects; single-record reads use row zero only.
 * Write methods cast the response to a primitive and treat the text "1" as success, while
 * searchPlace decodes a JSON string carried in a primitive. The class holds no mutable state, and
 * every call opens a fresh transport.
 */
package com.syvarel.app.bma.connector;

import android.util.Log;

import com.syvarel.app.bma.model.Area;
import com.syvarel.app.bma.model.Cctv;
import com.syvarel.app.bma.model.Event;
import com.syvarel.app.bma.model.Gcm;
import com.syvarel.app.bma.model.News;
import com.syvarel.app.bma.model.Type;
import com.syvarel.app.bma.model.User;
import com.syvarel.app.bma.model.Zone;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapConnector {

    /**
     * Log tag shared by every warning and error this class writes, taken from the simple class
     * name.
     */
    protected static final String TAG = SoapConnector.class.getSimpleName();

    /**
     * Namespace given to every parameter built by createPropertyInfo; the operation SoapObjects
     * and the hand-built PropertyInfo objects repeat the same text as a literal, so a change here
     * has to be matched in those places too.
     */
    private static final String NAMESPACE = "http://tempuri.org/";
    /**
     * Read once when the class loads, from the system property soap.endpoint, with the built-in
     * address as the fallback. Because the field is static final, setting that property after the
     * class has loaded has no effect on later requests.
     */
    private static final String ENDPOINT = System.getProperty("soap.endpoint", "http://203.0.113.10/cctvservice/SerViceCCTV.asmx?WSDL");

    /**
     * Selectors accepted by listCctv: 1 picks map_camera_pin with table tbl_camera_preview, 2
     * picks map_public with tbl_public_relation, and 3 picks map_event_pin with tbl_event. Any
     * other value sends no request and yields an empty list.
     */
    public final static int CCTV_TYPE_CCTV = 1;
    public final static int CCTV_TYPE_NEWS = 2;
    public final static int CCTV_TYPE_EVENT = 3;

    /**
     * Never returns null: when the request fails the list is simply empty. Rows are added one by
     * one, so if a later row fails to parse, the rows read before it are still returned and only a
     * warning is logged.
     */
    public static List<News> listNews() {

        List<News> result = new ArrayList<News>();

        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/public_list";
        requestObject = new SoapObject("http://tempuri.org/", "public_list");
        // The cast sits outside the try block, so a response that is not a SoapObject reaches the
        // caller as a ClassCastException instead of being logged.
        SoapObject response = (SoapObject) request(action, requestObject);

        if (response != null) {

            try {
                // Looking up a child by name throws when the table is absent, for example when no
                // news exists. The catch below handles that case, so the caller receives the empty
                // list.
                SoapObject ListObject = (SoapObject) response.getProperty("tbl_news_list");
                for (int i = 0; i < ListObject.getPropertyCount(); i++) {
                    SoapObject object = (SoapObject) ListObject.getProperty(i);
                    News news = new News();
                    news.setId(object.getPropertyAsString("public_relation_id"));
                    news.setHeadline(object.getPropertyAsString("headline"));
                    news.setDetail(object.getPropertyAsString("detail"));
                    news.setImagePath(object.getPropertyAsString("image_message"));
                    result.add(news);
                }
            } catch (Exception e){
                Log.w(TAG, "Cannot get news");
            }

        }

        return result;
    }

    /**
     * Returns null only when request() yields nothing. There is no try block here, so a missing
     * table, an empty table or non-numeric coordinates throw to the caller. The record's id is not
     * read back from the response, so the returned News carries only the fields set below.
     */
    public static News getNews(String id) {

        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/public_detail";
        requestObject = new SoapObject("http://tempuri.org/", "public_detail");
        PropertyInfo property = new PropertyInfo();
        property.setName("public_relation_id");
        property.setNamespace("http://tempuri.org/");
        property.setValue(id);
        requestObject.addProperty(property);
        SoapObject response = (SoapObject) request(action, requestObject);

        if (response != null) {
            SoapObject nodeObject = (SoapObject) response.getProperty("tbl_news_detail");
            // Only the first row of tbl_news_detail is used. getProperty(0) on a table with no
            // rows throws instead of returning null.
            SoapObject object = (SoapObject) nodeObject.getProperty(0);
            News news = new News();
            news.setHeadline(object.getPropertyAsString("headline"));
            news.setDetail(object.getPropertyAsString("detail"));
            news.setImagePath(object.getPropertyAsString("image_message"));
            news.setRefer(object.getPropertyAsString("data_refer"));
            // Coordinates arrive as text and are parsed with Double.parseDouble, so "13.75"
            // becomes 13.75, while an empty or non-numeric value throws NumberFormatException.
            news.setLatitude(Double.parseDouble(object.getPropertyAsString("latitude")));
            news.setLongitude(Double.parseDouble(object.getPropertyAsString("longitude")));
            return news;
        }

        return null;
    }

    /**
     * Sends typeId unchanged as the string parameter event_type_id and maps each row of
     * tbl_event_list to an Event holding id, headline, detail and image path. It shares the
     * empty-list and partial-list behaviour of listNews.
     */
    public static List<Event> listEvents(String typeId) {

        List<Event> result = new ArrayList<Event>();

        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/event_list";
        requestObject = new SoapObject("http://tempuri.org/", "event_list");
        PropertyInfo typeProperty = new PropertyInfo();
        typeProperty.setName("event_type_id");
        typeProperty.setNamespace("http://tempuri.org/");
        typeProperty.setValue(typeId);
        requestObject.addProperty(typeProperty);
        SoapObject response = (SoapObject) request(action, requestObject);

        if (response != null) {

            try {
                SoapObject ListObject = (SoapObject) response.getProperty("tbl_event_list");
                for (int i = 0; i < ListObject.getPropertyCount(); i++) {
                    SoapObject object = (SoapObject) ListObject.getProperty(i);
                    Event event = new Event();
                    event.setId(object.getPropertyAsString("event_id"));
                    event.setHeadline(object.getPropertyAsString("headline"));
                    event.setDetail(object.getPropertyAsString("detail"));
                    event.setImagePath(object.getPropertyAsString("image_message"));
                    result.add(event);
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot get events");
            }

        }

        return result;
    }

    /**
     * Fetches all event types with no parameters and maps each row to a Type, keeping the Thai and
     * English name and menu pairs and the pin name. A parse failure keeps the types already
     * collected and logs a warning.
     */
    public static List<Type> listEventTypes() {

        List<Type> resultAll = new ArrayList<Type>();

        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/event_type_list";
        requestObject = new SoapObject("http://tempuri.org/", "event_type_list");
        SoapObject response = (SoapObject) request(action, requestObject);

        if (response != null) {

            try {
                // The table is named tbl_event_type here, which differs from the tbl_event_list
                // used by listEvents; each operation's table name has to match what the service
                // returns.
                SoapObject obj = (SoapObject) response.getProperty("tbl_event_type");

                for (int i = 0; i < obj.getPropertyCount(); i++) {

                    SoapObject event = (SoapObject) obj.getProperty(i);
                    Type type = new Type();

                    type.setId(event.getPropertyAsString("event_type_id"));
                    type.setTypeName(event.getPropertyAsString("name"));
                    type.setTypeNameEn(event.getPropertyAsString("name_en"));
                    type.setTypeMenu(event.getPropertyAsString("menu_th"));
                    type.setTypeMenuEn(event.getPropertyAsString("menu_en"));
                    type.setPin(event.getPropertyAsString("pin_name"));
                    resultAll.add(type);

                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot get event types");
            }

        }

        return resultAll;
    }

    /**
     * Reads one event through the event_detail_pin operation. It returns null only when the
     * request fails, and any parse error propagates to the caller because there is no try block.
     */
    public static Event getEvent(String eventId) {

        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/event_detail_pin";
        requestObject = new SoapObject("http://tempuri.org/", "event_detail_pin");
        PropertyInfo property = new PropertyInfo();
        property.setName("event_id");
        property.setNamespace("http://tempuri.org/");
        property.setValue(eventId);
        requestObject.addProperty(property);
        SoapObject response = (SoapObject) request(action, requestObject);

        if (response != null) {
            SoapObject nodeObject = (SoapObject) response.getProperty("tbl_event_detail");
            SoapObject object = (SoapObject) nodeObject.getProperty(0);
            Event event = new Event();
            event.setHeadline(object.getPropertyAsString("headline"));
            event.setDetail(object.getPropertyAsString("detail"));
            event.setImagePath(object.getPropertyAsString("image_message"));
            event.setRefer(object.getPropertyAsString("data_refer"));
            event.setLatitude(Double.parseDouble(object.getPropertyAsString("latitude")));
            event.setLongitude(Double.parseDouble(object.getPropertyAsString("longitude")));
            // The type id is converted to an int, so "3" becomes 3; a blank or non-numeric value
            // throws NumberFormatException.
            event.setType(Integer.parseInt(object.getPropertyAsString("event_type_id")));
            event.setPin(object.getPropertyAsString("pin_name"));
            return event;
        }

        return null;
    }

    /**
     * Maps each row of tbl_road to an Area with id, name and English name. The same road ids are
     * what registerMember, updateMember and createEvent send as road_id.
     */
    public static List<Area> listAreas() {

        List<Area> result = new ArrayList<Area>();

        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/road_list";
        requestObject = new SoapObject("http://tempuri.org/", "road_list");
        SoapObject response = (SoapObject) request(action, requestObject);

        if (response != null) {

            try {
                SoapObject listObject = (SoapObject) response.getProperty("tbl_road");
                for (int i = 0; i < listObject.getPropertyCount(); i++) {
                    SoapObject object = (SoapObject) listObject.getProperty(i);
                    Area area = new Area();
                    area.setId(object.getPropertyAsString("road_id"));
                    area.setName(object.getPropertyAsString("name"));
                    area.setNameEn(object.getPropertyAsString("name_en"));
                    result.add(area);
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot get areas");
            }

        }

        return result;
    }

    /**
     * Uses the Camera_list operation but keeps only the location fields of each tbl_camera_preview
     * row as a Zone. A single unparseable coordinate stops the loop, and the zones read before it
     * are kept.
     */
    public static List<Zone> listZones() {

        List<Zone> result = new ArrayList<Zone>();

        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/Camera_list";
        requestObject = new SoapObject("http://tempuri.org/", "Camera_list");
        SoapObject response = (SoapObject) request(action, requestObject);

        if (response != null) {

            try {
                SoapObject listObject = (SoapObject) response.getProperty("tbl_camera_preview");
                for (int i = 0; i < listObject.getPropertyCount(); i++) {
                    SoapObject object = (SoapObject) listObject.getProperty(i);
                    Zone zone = new Zone();
                    zone.setId(object.getPropertyAsString("camera_preview_id"));
                    zone.setName(object.getPropertyAsString("location"));
                    zone.setNameEn(object.getPropertyAsString("location_en"));
                    zone.setLatitude(Double.parseDouble(object.getPropertyAsString("latitude")));
                    zone.setLongitude(Double.parseDouble(object.getPropertyAsString("longitude")));
                    result.add(zone);
                }
            }  catch (Exception e) {
                Log.w(TAG, "Cannot get zones");
            }

        }

        return result;
    }


    /**
     * Works in two stages: the first if-chain chooses which operation to call, and the second
     * reads that operation's table into the shared Cctv model. Because both stages test the same
     * type, each selector always reads the table belonging to its own operation.
     */
    public static List<Cctv> listCctv(int type) {

        List<Cctv> result = new ArrayList<Cctv>();

        SoapObject requestObject;
        String action;
        // Starting at null makes an unrecognised type skip the parsing block entirely and return
        // the empty list.
        SoapObject response = null;

        // prepare request
        if (type == CCTV_TYPE_CCTV) {

            action = "http://tempuri.org/map_camera_pin";
            requestObject = new SoapObject("http://tempuri.org/", "map_camera_pin");
            response = (SoapObject) request(action, requestObject);

        } else if (type == CCTV_TYPE_NEWS) {

            action = "http://tempuri.org/map_public";
            requestObject = new SoapObject("http://tempuri.org/", "map_public");
            response = (SoapObject) request(action, requestObject);

        } else if (type == CCTV_TYPE_EVENT) {

            action = "http://tempuri.org/map_event_pin";
            requestObject = new SoapObject("http://tempuri.org/", "map_event_pin");
            response = (SoapObject) request(action, requestObject);

        }

        if (response != null) {

            try {

                if (type == CCTV_TYPE_CCTV) {

                    SoapObject listObject = (SoapObject) response.getProperty("tbl_camera_preview");
                    for (int i = 0; i < listObject.getPropertyCount(); i++) {
                        SoapObject object = (SoapObject) listObject.getProperty(i);
                        Cctv cctv = new Cctv();
                        cctv.setId(object.getPropertyAsString("camera_preview_id"));
                        cctv.setIp(object.getPropertyAsString("ip_camera"));
                        cctv.setIcon(object.getPropertyAsString("url_icon"));
                        cctv.setLocation(object.getPropertyAsString("location"));
                        cctv.setLocationEn(object.getPropertyAsString("location_en"));
                        cctv.setDescription(object.getPropertyAsString("discription_public"));
                        // This is the only optional field in the class: when the English
                        // description is absent it becomes "-", whereas any other missing field
                        // throws and ends the loop.
                        cctv.setDescriptionEn(object.hasProperty("discription_public_en") ? object.getPropertyAsString("discription_public_en") : "-");
                        cctv.setLatitude(Double.parseDouble(object.getPropertyAsString("latitude")));
                        cctv.setLongitude(Double.parseDouble(object.getPropertyAsString("longitude")));
                        result.add(cctv);
                    }

                } else if (type == CCTV_TYPE_EVENT) {

                    // Event pins also carry the integer type id and the pin name, which the news
                    // branch does not read.
                    SoapObject listObject = (SoapObject) response.getProperty("tbl_event");
                    for (int i = 0; i < listObject.getPropertyCount(); i++) {
                        SoapObject object = (SoapObject) listObject.getProperty(i);
                        Cctv cctv = new Cctv();
                        cctv.setId(object.getPropertyAsString("event_id"));
                        cctv.setHeadline(object.getPropertyAsString("headline"));
                        cctv.setDetail(object.getPropertyAsString("detail"));
                        cctv.setLatitude(Double.parseDouble(object.getPropertyAsString("latitude")));
                        cctv.setLongitude(Double.parseDouble(object.getPropertyAsString("longitude")));
                        cctv.setImageURL(object.getPropertyAsString("image_message"));
                        cctv.setReference(object.getPropertyAsString("data_refer"));
                        // The text is parsed to an int, so "2" becomes 2; a non-numeric value
                        // throws and is caught below, ending the loop early.
                        cctv.setTypeId(Integer.parseInt(object.getPropertyAsString("event_type_id")));
                        cctv.setPin(object.getPropertyAsString("pin_name"));
                        result.add(cctv);
                    }

                } else if (type == CCTV_TYPE_NEWS) {

                    // News pins fill only id, headline, detail, position, image and reference; the
                    // type id and pin name stay at whatever Cctv sets by default.
                    SoapObject listObject = (SoapObject) response.getProperty("tbl_public_relation");
                    for (int i = 0; i < listObject.getPropertyCount(); i++) {
                        SoapObject object = (SoapObject) listObject.getProperty(i);
                        Cctv cctv = new Cctv();
                        cctv.setId(object.getPropertyAsString("public_relation_id"));
                        cctv.setHeadline(object.getPropertyAsString("headline"));
                        cctv.setDetail(object.getPropertyAsString("detail"));
                        cctv.setLatitude(Double.parseDouble(object.getPropertyAsString("latitude")));
                        cctv.setLongitude(Double.parseDouble(object.getPropertyAsString("longitude")));
                        cctv.setImageURL(object.getPropertyAsString("image_message"));
                        cctv.setReference(object.getPropertyAsString("data_refer"));
                        result.add(cctv);
                    }

                }
            } catch (Exception e) {
                // The selector is included in the message so that failures of the three branches
                // can be told apart in the log.
                Log.w(TAG, "Cannot get cctv type " + type);
            }
        }

        return result;
    }

    /**
     * Reads the member's two notification counters from the first row of tbl_notification and
     * keeps them as strings. It returns null both when the request fails and when the table is
     * missing or empty, because those errors are caught.
     */
    public static Gcm getGcm(String memId) {

        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/get_count_notification";
        requestObject = new SoapObject("http://tempuri.org/", "get_count_notification");

        PropertyInfo property = new PropertyInfo();
        property.setName("member_id");
        property.setNamespace("http://tempuri.org/");
        property.setValue(memId);
        requestObject.addProperty(property);

        SoapObject response = (SoapObject) request(action, requestObject);

        if (response != null) {

            try {
                SoapObject ListObject = (SoapObject) response.getProperty("tbl_notification");
                SoapObject event = (SoapObject) ListObject.getProperty(0);
                Gcm gcm = new Gcm();
                gcm.setNotiPublicCount(event.getPropertyAsString("noti_public_count"));
                gcm.setNotiEventCount(event.getPropertyAsString("noti_event_count"));

                return gcm;
            } catch (Exception e) {
                Log.w(TAG, "Cannot get notification count " + memId);
            }
        }

        return null;
    }

    /**
     * Stores both counters for the member on the service. The result is true only when the service
     * answers with a primitive whose text is "1"; any other text, or a failed request, gives
     * false.
     */
    public static boolean setGcmCounter(String memId, String notiPublicCounter, String notiEventCount) {

        final SoapPrimitive response;
        SoapObject requestObject;
        String action;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // prepare request
        action = "http://tempuri.org/set_count_notification";
        requestObject = new SoapObject("http://tempuri.org/", "set_count_notification");
        requestObject.addProperty(createPropertyInfo("member_id", memId));
        requestObject.addProperty(createPropertyInfo("noti_public_count", notiPublicCounter));
        requestObject.addProperty(createPropertyInfo("noti_event_count", notiEventCount));
        response = (SoapPrimitive) request(action, requestObject);

        if (response != null) {
            // The value is cast to String before the comparison, so "1" counts as success while
            // "0", "true" or " 1" do not.
            if (((String) response.getValue()).equalsIgnoreCase("1")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Registers a push token for the member. os_id is always sent as "1", and success follows the
     * same "1" rule as setGcmCounter.
     */
    public static boolean sendTokenNoti(String memId, String tokenKey) {

        final SoapPrimitive response;
        SoapObject requestObject;
        String action;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // prepare request
        action = "http://tempuri.org/Service_Receive_token";
        requestObject = new SoapObject("http://tempuri.org/", "Service_Receive_token");
        requestObject.addProperty(createPropertyInfo("member_id", memId));
        requestObject.addProperty(createPropertyInfo("token_key", tokenKey));
        requestObject.addProperty(createPropertyInfo("os_id","1"));
        response = (SoapPrimitive) request(action, requestObject);

        if (response != null) {
            if (((String) response.getValue()).equalsIgnoreCase("1")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the whole profile as string parameters, with register_from fixed to "2". The birthday
     * is written with the yyyy-MM-dd pattern, so getDob() must not be null, because
     * SimpleDateFormat.format throws on a null date. The result is true only when the reply is the
     * text "1".
     */
    public static boolean registerMember(User user) {

        final SoapPrimitive response;
        SoapObject requestObject;
        String action;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // prepare request
        action = "http://tempuri.org/member_create_V3";
        requestObject = new SoapObject("http://tempuri.org/", "member_create_V3");
        requestObject.addProperty(createPropertyInfo("username", user.getName()));
        requestObject.addProperty(createPropertyInfo("fname", user.getFirstName()));
        requestObject.addProperty(createPropertyInfo("lname", user.getLastName()));
        requestObject.addProperty(createPropertyInfo("personal_code", user.getPid()));
        requestObject.addProperty(createPropertyInfo("career", user.getCareer()));
        // The date is turned into text in the device's default time zone with the yyyy-MM-dd
        // pattern, which is the same pattern login uses to parse the stored birthday.
        requestObject.addProperty(createPropertyInfo("birthday", df.format(user.getDob())));
        requestObject.addProperty(createPropertyInfo("email", user.getEmail()));
        requestObject.addProperty(createPropertyInfo("password", user.getPassword()));
        requestObject.addProperty(createPropertyInfo("sex_id", user.getGender()));
        requestObject.addProperty(createPropertyInfo("road_id", user.getRoads()));
        requestObject.addProperty(createPropertyInfo("register_from", "2"));
        requestObject.addProperty(createPropertyInfo("image_file", user.getProfileImage()));
        requestObject.addProperty(createPropertyInfo("noti_public", user.getNotiPublic()));
        requestObject.addProperty(createPropertyInfo("noti_event", user.getNotiEvent()));
        requestObject.addProperty(createPropertyInfo("noti_status", user.getNotiStatus()));
        requestObject.addProperty(createPropertyInfo("noti_sounds", user.getNotiSounds()));
        requestObject.addProperty(createPropertyInfo("noti_vibrations", user.getNotiVibrations()));
        requestObject.addProperty(createPropertyInfo("noti_public_count", user.getNotiPublicCount()));
        requestObject.addProperty(createPropertyInfo("noti_event_count", user.getNotiEventCount()));
        requestObject.addProperty(createPropertyInfo("noti_event_list", user.getNotiEventList()));
        response = (SoapPrimitive) request(action, requestObject);

        if (response != null) {
            if (((String) response.getValue()).equalsIgnoreCase("1")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the same fields as registerMember, but it identifies the member by member_id instead
     * of username and does not send register_from. It shares the non-null birthday requirement and
     * the "1" success rule.
     */
    public static boolean updateMember(User user) {

        final SoapPrimitive response;
        SoapObject requestObject;
        String action;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // prepare request
        action = "http://tempuri.org/member_edit_V2";
        requestObject = new SoapObject("http://tempuri.org/", "member_edit_V2");
        requestObject.addProperty(createPropertyInfo("member_id", user.getId()));
        requestObject.addProperty(createPropertyInfo("fname", user.getFirstName()));
        requestObject.addProperty(createPropertyInfo("lname", user.getLastName()));
        requestObject.addProperty(createPropertyInfo("personal_code", user.getPid()));
        requestObject.addProperty(createPropertyInfo("career", user.getCareer()));
        requestObject.addProperty(createPropertyInfo("birthday", df.format(user.getDob())));
        requestObject.addProperty(createPropertyInfo("email", user.getEmail()));
        requestObject.addProperty(createPropertyInfo("password", user.getPassword()));
        requestObject.addProperty(createPropertyInfo("sex_id", user.getGender()));
        requestObject.addProperty(createPropertyInfo("road_id", user.getRoads()));
        requestObject.addProperty(createPropertyInfo("image_file", user.getProfileImage()));
        requestObject.addProperty(createPropertyInfo("noti_public", user.getNotiPublic()));
        requestObject.addProperty(createPropertyInfo("noti_event", user.getNotiEvent()));
        requestObject.addProperty(createPropertyInfo("noti_status", user.getNotiStatus()));
        requestObject.addProperty(createPropertyInfo("noti_sounds", user.getNotiSounds()));
        requestObject.addProperty(createPropertyInfo("noti_vibrations", user.getNotiVibrations()));
        requestObject.addProperty(createPropertyInfo("noti_public_count", user.getNotiPublicCount()));
        requestObject.addProperty(createPropertyInfo("noti_event_count", user.getNotiEventCount()));
        requestObject.addProperty(createPropertyInfo("noti_event_list", user.getNotiEventList()));
        response = (SoapPrimitive) request(action, requestObject);

        if (response != null) {
            if (((String) response.getValue()).equalsIgnoreCase("1")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a User only when tbl_member has at least one row. An empty table, a failed request
     * or any parse error gives null, and a parse error also prints its stack trace.
     */
    public static User login(String username, String password) {

        final SoapObject response;
        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/member_detail_V2";
        requestObject = new SoapObject("http://tempuri.org/", "member_detail_V2");
        requestObject.addProperty(createPropertyInfo("username", username));
        requestObject.addProperty(createPropertyInfo("password", password));
        response = (SoapObject) request(action, requestObject);

        if (response != null) {

            try {
                SoapObject obj = (SoapObject) response.getProperty("tbl_member");

                // An empty table is how a rejected username and password pair shows up; it falls
                // through to the null return without logging anything.
                if (obj.getPropertyCount() > 0) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    SoapObject event = (SoapObject) obj.getProperty(0);
                    User user = new User();
                    // The name comes from the argument rather than the response, while all the
                    // other fields come from the first row.
                    user.setName(username);
                    user.setId(event.getPropertyAsString("member_id"));
                    user.setPassword(event.getPropertyAsString("password"));
                    user.setCareer(event.getPropertyAsString("career"));
                    user.setPid(event.getPropertyAsString("identification_number"));
                    user.setFirstName(event.getPropertyAsString("first_name"));
                    user.setLastName(event.getPropertyAsString("last_name"));
                    user.setEmail(event.getPropertyAsString("email"));
                    user.setGender(event.getPropertyAsString("sex_id"));
                    user.setRoads(event.getPropertyAsString("road_id"));
                    // The birthday text must match yyyy-MM-dd; otherwise df.parse throws
                    // ParseException, and the catch turns the whole login into null.
                    user.setDob(df.parse(event.getPropertyAsString("birthday")));
                    user.setProfileImage(event.getPropertyAsString("image_profile"));

                    user.setNotiPublic(event.getPropertyAsString("noti_public"));
                    user.setNotiEvent(event.getPropertyAsString("noti_event"));
                    user.setNotiStatus(event.getPropertyAsString("noti_status"));
                    user.setNotiSounds(event.getPropertyAsString("noti_sounds"));
                    user.setNotiVibrations(event.getPropertyAsString("noti_vibrations"));
                    user.setNotiEventCount(event.getPropertyAsString("noti_event_count"));
                    user.setNotiPublicCount(event.getPropertyAsString("noti_public_count"));
                    user.setNotiEventList(event.getPropertyAsString("noti_event_list"));
                    return user;

                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The parameter is named "Username" with a capital U, unlike the lowercase "username" in
     * registerMember and login; the service matches parameter names exactly, so each call has to
     * keep the spelling its own operation expects.
     */
    public static boolean forgetPassword(String username) {

        final SoapPrimitive response;
        SoapObject requestObject;
        String action;

        // prepare request
        action = "http://tempuri.org/public_forgotPassword";
        requestObject = new SoapObject("http://tempuri.org/", "public_forgotPassword");
        requestObject.addProperty(createPropertyInfo("Username", username));
        response = (SoapPrimitive) request(action, requestObject);

        if (response != null) {
            if (((String) response.getValue()).equalsIgnoreCase("1")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the new event along with the creator's member id. The integer type and the double
     * coordinates are sent as their String.valueOf text, so 13.75 becomes "13.75", and
     * getDateStart() and getDateStop() must both be non-null for formatting.
     */
    public static boolean createEvent(Event event, User user) {

        final SoapPrimitive response;
        SoapObject requestObject;
        String action;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // prepare request
        action = "http://tempuri.org/event_create";
        requestObject = new SoapObject("http://tempuri.org/", "event_create");
        requestObject.addProperty(createPropertyInfo("headline", event.getHeadline()));
        requestObject.addProperty(createPropertyInfo("event_type_id", String.valueOf(event.getType())));
        requestObject.addProperty(createPropertyInfo("detail", event.getDetail()));
        requestObject.addProperty(createPropertyInfo("image", event.getCreateEventPhoto()));
        requestObject.addProperty(createPropertyInfo("data_refer", event.getRefer()));
        requestObject.addProperty(createPropertyInfo("road_id", event.getRoadId()));
        requestObject.addProperty(createPropertyInfo("latitude", String.valueOf(event.getLatitude())));
        requestObject.addProperty(createPropertyInfo("longitude", String.valueOf(event.getLongitude())));
        requestObject.addProperty(createPropertyInfo("date_start", df.format(event.getDateStart())));
        requestObject.addProperty(createPropertyInfo("date_stop", df.format(event.getDateStop())));
        requestObject.addProperty(createPropertyInfo("member_id", user.getId()));
        response = (SoapPrimitive) request(action, requestObject);

        if (response != null) {
            if (((String) response.getValue()).equalsIgnoreCase("1")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Packs all search inputs into one comma-joined Keyword value. For example, "park" with
     * latitude 13.75, longitude 100.5, meters "500" and withAround true gives
     * "park,True,13.75,100.5,500", and with withAround false it gives "park,False". A failed
     * request returns an empty list, while malformed JSON throws JSONException to the caller.
     */
    public static List<LatLng> searchPlace(String keyword, double latitude, double longitude, String meters, boolean withAround) throws JSONException {

        String action = "http://tempuri.org/public_searchESRI";
        SoapObject requestObject = new SoapObject("http://tempuri.org/", "public_searchESRI");
        if (withAround) {
            requestObject.addProperty(createPropertyInfo("Keyword",
                    keyword + "," + "True" + "," + latitude + "," + longitude + "," + meters));
        } else {
            requestObject.addProperty(createPropertyInfo("Keyword",
                    keyword + "," + "False"));
        }

        SoapPrimitive response = (SoapPrimitive) request(action, requestObject);
        if (response == null) {
            return new ArrayList<>();
        }
        // The primitive's value is JSON text whose response.docs array holds the matches; a
        // missing key throws JSONException.
        JSONObject jResponse = new JSONObject(response.getValue().toString());
        JSONArray jDocs = jResponse.getJSONObject("response").getJSONArray("docs");
        List<LatLng> result = new ArrayList<>();
        for (int i = 0; i < jDocs.length(); i++) {
            JSONObject jDoc = jDocs.getJSONObject(i);
            String s = jDoc.getString("latlon");
            // Each latlon string is split at the comma, so "13.75,100.5" gives latitude 13.75 and
            // longitude 100.5. A value with no comma throws ArrayIndexOutOfBoundsException, which
            // the declared JSONException does not cover.
            String[] l = s.split(",");
            double lat = Double.parseDouble(l[0]);
            double lon = Double.parseDouble(l[1]);
            LatLng latLng = new LatLng(lat, lon);
            result.add(latLng);
        }
        return result;
    }

    /**
     * Builds a named string parameter in the shared namespace. Every write method and searchPlace
     * relies on it, so the order of the addProperty calls is the order in which the parameters
     * appear in the request.
     */
    private static PropertyInfo createPropertyInfo(String name, String value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setNamespace(NAMESPACE);
        info.setValue(value);
        return info;
    }

    /**
     * Sends one SOAP 1.1 call through a new HttpTransportSE that uses SOAP encoding, and returns
     * the raw response, which the callers cast to SoapObject or SoapPrimitive. Any exception, such
     * as a network error, a SOAP fault or Android's NetworkOnMainThreadException, is logged and
     * turns into null. The call blocks, so it has to run on a background thread.
     */
    private static Object request(String action, SoapObject request) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(ENDPOINT);
        // With debug on, the transport keeps the raw request and response text, which is useful
        // when inspecting traffic.
        androidHttpTransport.debug = true;
        Object object = null;
        try {

            androidHttpTransport.call(action, envelope);
            // getResponse returns the first body element, which is a SoapObject for tabular
            // results and a SoapPrimitive for the "1" style answers and the search JSON. A SOAP
            // fault body makes it throw instead of returning a value.
            object = envelope.getResponse();

        } catch (Exception exception) {
            Log.e(TAG, "Cannot request web service: " + exception.getMessage());
            exception.printStackTrace();
        }

        return object;
    }
}
