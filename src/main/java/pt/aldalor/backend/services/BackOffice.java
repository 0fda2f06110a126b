package pt.aldalor.backend.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pt.aldalor.backend.database.DatabaseHelper;
import pt.aldalor.backend.database.tables.Address;
import pt.aldalor.backend.database.tables.Addresses;
import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.ChildEvent;
import pt.aldalor.backend.database.tables.Image360Item;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.Order;
import pt.aldalor.backend.database.tables.Product;
import pt.aldalor.backend.database.tables.ProductCategory;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.SubCategory;
import pt.aldalor.backend.database.tables.WorkingHours;

/**
 * The app's only way to the back office: HTTP with JSON, one call at a time on a background thread.
 * Every call that takes a Listener ends in exactly one onResponse, on the main thread: the data, null
 * for a command or sync that succeeded, or an error value (by default the String "401"/"403" when the
 * server refused the user or the key, otherwise "error"; some calls answer otherwise, see each one).
 * A call is made for the issuer (event) that is current when it is called: its token, stored rows
 * and preferences belong to that issuer.
 * The server's address is the system property "backoffice.url", read at every request.
 * Java, because callers use both backOffice.currentIssuer and getCurrentIssuer().
 */
public class BackOffice {

    /**
     * Dates shown as they come from the server (comments, posts, ratings).
     */
    public static final DateFormat dateAndTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    private static final String MAIN_ISSUER = "association";
    private static final String MAIN_KID = "kid-association-2019";
    /**
     * A token is renewed this long before the server lets it expire.
     */
    private static final long TOKEN_MARGIN_MILLIS = 60_000;

    private final Context context;
    private final SharedPreferences preferences;
    private final DatabaseHelper database;
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackOffice");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The day of a session, as CalendarItem.startDate.
     */
    private final DateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    private volatile String currentIssuer = MAIN_ISSUER;
    private volatile String currentKID = MAIN_KID;

    public BackOffice(Context context, SharedPreferences preferences, DatabaseHelper database) {
        this.context = context;
        this.preferences = preferences;
        this.database = database;
    }

    public String getCurrentIssuer() {
        return currentIssuer;
    }

    public void setCurrentIssuer(String currentIssuer) {
        this.currentIssuer = currentIssuer;
    }

    public String getCurrentKID() {
        return currentKID;
    }

    public void setCurrentKID(String currentKID) {
        this.currentKID = currentKID;
    }

    public String getMainIssuer() {
        return MAIN_ISSUER;
    }

    public String getMainKID() {
        return MAIN_KID;
    }

    public DateFormat getDayFormat() {
        return dayFormat;
    }

    // ------------------------------------------------------------------ tokens and app

    /**
     * A token for the main issuer, kept in MY_TOKEN / MY_TOKEN_DATE (its expiry, in ms). Answers the
     * app's update priority (Integer) when it fetched one, null when the kept token is still good.
     */
    public void getToken(Listener<Object> listener) {
        token(MAIN_KID, MAIN_ISSUER, "MY_TOKEN", listener);
    }

    /**
     * As getToken(listener), for one issuer; kept in MY_TOKEN_<iss> / MY_TOKEN_DATE_<iss>.
     */
    public void getToken(String kid, String issuer, Listener<Object> listener) {
        token(kid, issuer, "MY_TOKEN_" + issuer, listener);
    }

    private void token(String kid, String issuer, String key, Listener<Object> listener) {
        run(listener, BackOffice::errorOf, call -> {
            if (keptToken(key) != null) {
                return null;
            }
            return fetchToken(kid, issuer, key).get("updatePriority").getAsInt();
        });
    }

    /**
     * Stores the address of the app in the store in STORE_LINK.
     */
    public void getStoreLink() {
        run(null, BackOffice::errorOf, call -> {
            JsonObject answer = request("GET", "app/store-link", null, null, null).getAsJsonObject();
            preferences.edit().putString("STORE_LINK", answer.get("url").getAsString()).apply();
            return null;
        });
    }

    // ------------------------------------------------------------------ content sync (null = stored)

    public void getPublicity(Listener<Object> listener, int page, int records) {
        run(listener, BackOffice::errorOf, call -> {
            List<Publicity> items = call.get("publicity" + paging(page, records), new TypeToken<ArrayList<Publicity>>() {}.getType());
            database.savePublicity(call.issuer, items);
            return null;
        });
    }

    public void getSubcategories(Listener<Object> listener, String theme, int page, int records) {
        run(listener, BackOffice::errorOf, call -> {
            List<SubCategory> items = call.get("subcategories" + paging(page, records) + "&theme=" + encode(theme),
                    new TypeToken<ArrayList<SubCategory>>() {}.getType());
            database.saveSubcategories(call.issuer, theme, items);
            return null;
        });
    }

    /**
     * Replaces the stored info items of one theme of the current issuer.
     */
    public void getInfos(Listener<Object> listener, String theme, int page, int records) {
        run(listener, BackOffice::errorOf, call -> {
            List<InfoItem> items = call.get("infos" + paging(page, records) + "&theme=" + encode(theme),
                    new TypeToken<ArrayList<InfoItem>>() {}.getType());
            database.saveInfos(call.issuer, theme, items);
            return null;
        });
    }

    /**
     * getInfos for a child event's theme.
     */
    public void getInfosChild(Listener<Object> listener, String theme, int page, int records) {
        getInfos(listener, theme, page, records);
    }

    /**
     * Replaces the highlights (info items and sessions), of one theme or of all (theme null).
     */
    public void getHighlights(Listener<Object> listener, String theme, int page, int records) {
        run(listener, BackOffice::errorOf, call -> {
            JsonObject answer = call.get("highlights" + paging(page, records) + (theme == null ? "" : "&theme=" + encode(theme)))
                    .getAsJsonObject();
            List<Item> items = new ArrayList<>();
            items.addAll(gson.<List<InfoItem>>fromJson(answer.get("infos"), new TypeToken<ArrayList<InfoItem>>() {}.getType()));
            items.addAll(gson.<List<CalendarItem>>fromJson(answer.get("calendar"), new TypeToken<ArrayList<CalendarItem>>() {}.getType()));
            database.saveHighlights(call.issuer, items);
            return null;
        });
    }

    /**
     * Replaces the sessions of the current issuer; CalendarUpdates gets their number.
     */
    public void getCalendar(Listener<Object> listener, int page, int records) {
        run(listener, BackOffice::errorOf, call -> {
            List<CalendarItem> items = call.get("calendar" + paging(page, records), new TypeToken<ArrayList<CalendarItem>>() {}.getType());
            database.saveCalendarItems(call.issuer, items);
            preferences.edit().putInt("CalendarUpdates", items.size()).apply();
            return null;
        });
    }

    /**
     * Replaces the issuer's interest points.
     */
    public void getInterestPoints(Listener<Object> listener) {
        run(listener, BackOffice::errorOf, call -> {
            List<InterestPoint> items = call.get("interest-points", new TypeToken<ArrayList<InterestPoint>>() {}.getType());
            database.saveInterestPoints(call.issuer, items);
            return null;
        });
    }

    /**
     * Stores the issuer's parameters: each as PARAMS_<NAME>_<iss>, except DynamicMenus and
     * TwitterHashtag, stored under their own names. Parameters the server no longer has are removed.
     */
    public void getParamsItem(Listener<Object> listener) {
        run(listener, BackOffice::errorOf, call -> {
            JsonArray params = call.get("params").getAsJsonArray();
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : preferences.getAll().keySet()) {
                if (key.startsWith("PARAMS_") && key.endsWith("_" + call.issuer)) {
                    editor.remove(key);
                }
            }
            for (JsonElement element : params) {
                String name = element.getAsJsonObject().get("name").getAsString();
                String value = element.getAsJsonObject().get("value").getAsString();
                if (name.equals("DynamicMenus") || name.equals("TwitterHashtag")) {
                    editor.putString(name, value);
                } else {
                    editor.putString("PARAMS_" + name + "_" + call.issuer, value);
                }
            }
            editor.apply();
            return null;
        });
    }

    /**
     * The events of the current issuer, as a list; an empty list when they cannot be fetched.
     */
    public void getChildEvents(Listener<Object> listener) {
        run(listener, failure -> new ArrayList<ChildEvent>(),
                call -> call.get("child-events", new TypeToken<ArrayList<ChildEvent>>() {}.getType()));
    }

    /**
     * The event's backgrounds (ArrayList of APIInterface.Background), the best for this screen first.
     */
    public void getChildBackground(int height, int width, Listener<Object> listener) {
        run(listener, BackOffice::errorOf, call -> call.get("backgrounds?height=" + height + "&width=" + width,
                new TypeToken<ArrayList<APIInterface.Background>>() {}.getType()));
    }

    /**
     * The issuer's 360° images (ArrayList of Image360Item), or "error".
     */
    public void getImages360(Listener<Object> listener) {
        run(listener, failure -> "error", call -> call.get("images360", new TypeToken<ArrayList<Image360Item>>() {}.getType()));
    }

    // ------------------------------------------------------------------ likes, reports, comments, ratings

    /**
     * Stores which info items the user likes.
     */
    public void getUserLikes(int userId) {
        userLikes(userId, "infos", false);
    }

    /**
     * Stores which sessions the user likes.
     */
    public void getAgendaUserLikes(int userId) {
        userLikes(userId, "calendar", true);
    }

    private void userLikes(int userId, String kind, boolean calendar) {
        run(null, BackOffice::errorOf, call -> {
            List<Integer> ids = call.get("likes?kind=" + kind + "&userId=" + userId, new TypeToken<ArrayList<Integer>>() {}.getType());
            database.saveUserLikes(userId, calendar, ids);
            return null;
        });
    }

    /**
     * Likes an info item and stores the like. "403" when the user is not signed in here.
     */
    public void postItemLike(Listener<Object> listener, int userId, Item item) {
        like(listener, userId, item, "infos");
    }

    public void postAgendaLike(Listener<Object> listener, int userId, Item item) {
        like(listener, userId, item, "calendar");
    }

    private void like(Listener<Object> listener, int userId, Item item, String kind) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", kind);
        body.addProperty("itemId", item.getId());
        body.addProperty("userId", userId);
        run(listener, BackOffice::errorOf, call -> {
            call.send("POST", "likes", body);
            database.addUserLike(item, userId);
            return null;
        });
    }

    /**
     * APIInterface.Report of an info item; null when it cannot be fetched.
     */
    public void getInfoReport(Listener<Object> listener, int itemId) {
        run(listener, failure -> null, call -> call.get("infos/" + itemId + "/report", APIInterface.Report.class));
    }

    /**
     * APIInterface.ReportAgenda of a session; null when it cannot be fetched.
     */
    public void getCalendarReport(Listener<Object> listener, int itemId) {
        run(listener, failure -> null, call -> call.get("calendar/" + itemId + "/report", APIInterface.ReportAgenda.class));
    }

    /**
     * The approved comments (and the user's own ones awaiting approval), newest first.
     */
    public void getInfoComments(Listener<Object> listener, int itemId) {
        comments(listener, "infos/" + itemId);
    }

    public void getCalendarComments(Listener<Object> listener, int itemId) {
        comments(listener, "calendar/" + itemId);
    }

    private void comments(Listener<Object> listener, String item) {
        run(listener, BackOffice::errorOf, call -> call.get(item + "/comments", new TypeToken<ArrayList<APIInterface.Comment>>() {}.getType()));
    }

    public void postInfoComment(Listener<Object> listener, int userId, int itemId, String text) {
        comment(listener, userId, "infos/" + itemId, text);
    }

    public void postCalendarComment(Listener<Object> listener, int userId, int itemId, String text) {
        comment(listener, userId, "calendar/" + itemId, text);
    }

    private void comment(Listener<Object> listener, int userId, String item, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("userId", userId);
        body.addProperty("text", text);
        command(listener, "POST", item + "/comments", body);
    }

    public void deleteInfoComment(Listener<Object> listener, int commentId, int userId) {
        command(listener, "DELETE", "comments/" + commentId + "?userId=" + userId, null);
    }

    public void deleteCalendarComment(Listener<Object> listener, int commentId, int userId) {
        deleteInfoComment(listener, commentId, userId);
    }

    public void getRatingsInfo(Listener<Object> listener, int itemId) {
        ratings(listener, "infos/" + itemId);
    }

    public void getRatingsAgenda(Listener<Object> listener, int itemId) {
        ratings(listener, "calendar/" + itemId);
    }

    private void ratings(Listener<Object> listener, String item) {
        run(listener, BackOffice::errorOf, call -> call.get(item + "/ratings", new TypeToken<ArrayList<APIInterface.Rating>>() {}.getType()));
    }

    /**
     * Rates 1 to 5; 0 clears the user's rating.
     */
    public void postItemRatingInfo(Listener<Object> listener, int userId, int itemId, int rating) {
        rate(listener, userId, "infos/" + itemId, rating);
    }

    public void postItemRatingAgenda(Listener<Object> listener, int userId, int itemId, int rating) {
        rate(listener, userId, "calendar/" + itemId, rating);
    }

    private void rate(Listener<Object> listener, int userId, String item, int rating) {
        JsonObject body = new JsonObject();
        body.addProperty("userId", userId);
        body.addProperty("rating", rating);
        command(listener, "POST", item + "/ratings", body);
    }

    /**
     * Sends a form (the questionnaire's answers, type "Resp_Questionario").
     */
    public void postInfo(String type, String content, Listener<Object> listener) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("content", content);
        command(listener, "POST", "forms", body);
    }

    // ------------------------------------------------------------------ notifications

    public void postNotificationToken(String token) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        command(null, "POST", "devices", body);
    }

    /**
     * The issuer's notifications this device has not dismissed (ArrayList of
     * APIInterface.NotificationObj).
     */
    public void getNotificationHistory(Listener<Object> listener) {
        run(listener, BackOffice::errorOf, call -> call.get("notifications?device=" + encode(device()),
                new TypeToken<ArrayList<APIInterface.NotificationObj>>() {}.getType()));
    }

    /**
     * Dismisses notifications: the history leaves them out from now on.
     */
    public void postNotificationReadReport(int[] ids) {
        notificationReport("read", ids);
    }

    public void postNotificationDeliveryReport(int[] ids) {
        notificationReport("delivered", ids);
    }

    private void notificationReport(String kind, int[] ids) {
        JsonObject body = new JsonObject();
        JsonArray known = new JsonArray();
        for (int id : ids) {
            if (id >= 0) {
                known.add(id);
            }
        }
        if (known.size() == 0) {
            return;
        }
        body.addProperty("device", device());
        body.add("ids", known);
        command(null, "POST", "notifications/" + kind, body);
    }

    private String device() {
        return preferences.getString("NotificationCode", "");
    }

    // ------------------------------------------------------------------ users

    /**
     * The signed-in user (APIInterface.User), found by the hash of its id and GUID; refreshes the
     * user's preferences.
     */
    public void getUser(Listener<Object> listener, String hash) {
        run(listener, BackOffice::errorOf, call ->
                refreshed(call, call.get("users/me?hash=" + encode(hash), APIInterface.User.class)));
    }

    public void facebookLogin(Listener<Object> listener, JsonObject user) {
        login(listener, "users/social", user);
    }

    public void googleLogin(Listener<Object> listener, JsonObject user) {
        login(listener, "users/social", user);
    }

    public void loginUser(Listener<Object> listener, JsonObject user) {
        login(listener, "users/login", user);
    }

    /**
     * Signs in: answers the APIInterface.User and stores UserId_, Username_, Email_, Phone_,
     * ProfilePicture_ and GUID_<iss>; on refusal answers the server's message.
     */
    private void login(Listener<Object> listener, String path, JsonObject user) {
        JsonObject body = user.deepCopy();
        run(listener, failure -> failure.status > 0 && failure.getMessage() != null ? failure.getMessage() : "error",
                call -> signedIn(call, gson.fromJson(call.send("POST", path, body), APIInterface.User.class)));
    }

    /**
     * Changes the signed-in user (JSON Email, Name, phoneNumber, picture, IS_PUBLIC); answers the
     * APIInterface.User and refreshes its preferences.
     */
    public void updateUser(JsonObject user, Listener<Object> listener) {
        JsonObject body = user.deepCopy();
        run(listener, BackOffice::errorOf,
                call -> refreshed(call, gson.fromJson(call.send("PUT", "users/me", body), APIInterface.User.class)));
    }

    /**
     * Creates an account: answers the new APIInterface.User (not signed in), or the server's message
     * on refusal.
     */
    public void registerUser(Listener<Object> listener, JsonObject user) {
        JsonObject body = user.deepCopy();
        run(listener, failure -> failure.status > 0 && failure.getMessage() != null ? failure.getMessage() : "error",
                call -> gson.fromJson(call.send("POST", "users/register", body), APIInterface.User.class));
    }

    /**
     * Asks the server to send a password reset to {"email"}.
     */
    public void recoverPassword(Listener<Object> listener, JsonObject user) {
        command(listener, "POST", "users/recover-password", user.deepCopy());
    }

    /**
     * Deletes the signed-in user's account.
     */
    public void deleteUser(Listener<Object> listener, int userId) {
        command(listener, "DELETE", "users/me?userId=" + userId, null);
    }

    /**
     * Ends the user's sessions on the server; the app removes the user's preferences itself.
     */
    public void logoutUser(Listener<Object> listener) {
        command(listener, "POST", "users/logout", null);
    }

    /**
     * Stores a refreshed user on the main thread, where a logout runs too, before the listener's
     * answer, and only while the device still holds the session the call was made for.
     */
    private APIInterface.User refreshed(Call call, APIInterface.User user) {
        mainHandler.post(() -> {
            Call now = new Call(call.issuer, call.kid);
            if (now.userId == call.userId && Objects.equals(now.guid, call.guid)) {
                signedIn(call, user);
            }
        });
        return user;
    }

    private APIInterface.User signedIn(Call call, APIInterface.User user) {
        SharedPreferences.Editor editor = preferences.edit()
                .putInt("UserId_" + call.issuer, user.getUser_id())
                .putString("Username_" + call.issuer, user.getName())
                .putString("Email_" + call.issuer, user.getEmail())
                .putString("Phone_" + call.issuer, user.getPhone())
                .putString("ProfilePicture_" + call.issuer, user.getPicture());
        if (user.getGuid() != null) {
            editor.putString("GUID_" + call.issuer, user.getGuid());
        }
        editor.apply();
        return user;
    }

    /**
     * The users who show themselves to others (ArrayList of APIInterface.User).
     */
    public void getAllUsers(Listener<Object> listener) {
        run(listener, BackOffice::errorOf, call -> call.get("users", new TypeToken<ArrayList<APIInterface.User>>() {}.getType()));
    }

    // ------------------------------------------------------------------ shop (lists, or "error")

    public void getProductsByCategory(Listener<Object> listener, int page, int records, int categoryId) {
        products(listener, paging(page, records) + "&categoryId=" + categoryId);
    }

    public void searchProductsByTag(Listener<Object> listener, String tag, int page, int records) {
        products(listener, paging(page, records) + "&tag=" + encode(tag));
    }

    public void searchProducts(Listener<Object> listener, String query, int page, int records) {
        products(listener, paging(page, records) + "&q=" + encode(query));
    }

    public void getProductTodaysHighlights(Listener<Object> listener) {
        products(listener, "?todays=true");
    }

    private void products(Listener<Object> listener, String query) {
        run(listener, failure -> "error", call -> call.get("products" + query, new TypeToken<ArrayList<Product>>() {}.getType()));
    }

    public void getProductCategories(Listener<Object> listener, int page, int records) {
        run(listener, failure -> "error", call -> call.get("product-categories" + paging(page, records),
                new TypeToken<ArrayList<ProductCategory>>() {}.getType()));
    }

    /**
     * The signed-in user's orders (ArrayList of Order), or "403" whenever they cannot be fetched.
     */
    public void getUserOrders(Listener<Object> listener) {
        run(listener, failure -> "403", call -> call.get("orders", new TypeToken<ArrayList<Order>>() {}.getType()));
    }

    /**
     * The user's Addresses, or "error".
     */
    public void getUserAddresses(Listener<Object> listener, int userId) {
        run(listener, failure -> "error", call -> call.get("addresses?userId=" + userId, Addresses.class));
    }

    public void addUserAddress(Listener<Object> listener, Address address) {
        command(listener, "POST", "addresses", gson.toJsonTree(address));
    }

    public void updateUserAddress(Listener<Object> listener, Address address) {
        command(listener, "PUT", "addresses/" + address.getId(), gson.toJsonTree(address));
    }

    /**
     * The shop's opening hours: seven WorkingHours from Sunday (an ArrayList), or "error".
     */
    public void getWorkingHours(Listener<Object> listener) {
        run(listener, failure -> "error", call -> call.get("working-hours", new TypeToken<ArrayList<WorkingHours>>() {}.getType()));
    }

    /**
     * A client token for the payment service, or "error".
     */
    public void getClientTokenHandler(Listener<Object> listener) {
        run(listener, failure -> "error", call -> call.get("payments/client-token").getAsJsonObject().get("clientToken").getAsString());
    }

    // ------------------------------------------------------------------ social feed

    /**
     * Uploads {filename, file (base64)}; answers APIInterface.UploadFileResponse, or null.
     */
    public void uploadFile(JsonObject photo, Listener<Object> listener) {
        JsonObject body = photo.deepCopy();
        run(listener, failure -> null, call -> gson.fromJson(call.send("POST", "files", body), APIInterface.UploadFileResponse.class));
    }

    /**
     * Changes a post ({text, photo?}); it then waits for approval again.
     */
    public void editPost(int postId, int userId, JsonObject post, Listener<Object> listener) {
        JsonObject body = post.deepCopy();
        body.addProperty("userId", userId);
        command(listener, "PUT", "feed/" + postId, body);
    }

    /**
     * The signed-in user's posts in every state (ArrayList of APIInterface.FeedElement).
     */
    public void getFeedByUser(Listener<Object> listener, int page, int records) {
        feed(listener, "feed/mine" + paging(page, records));
    }

    /**
     * The approved posts, newest first.
     */
    public void getFeedPosts(Listener<Object> listener, int page, int records) {
        feed(listener, "feed" + paging(page, records));
    }

    private void feed(Listener<Object> listener, String path) {
        run(listener, BackOffice::errorOf, call -> call.get(path, new TypeToken<ArrayList<APIInterface.FeedElement>>() {}.getType()));
    }

    /**
     * Publishes {text, photo?}; the post waits for approval.
     */
    public void createPost(int userId, JsonObject post, Listener<Object> listener) {
        JsonObject body = post.deepCopy();
        body.addProperty("userId", userId);
        command(listener, "POST", "feed", body);
    }

    public void likePost(int postId, int userId, Listener<Object> listener) {
        JsonObject body = new JsonObject();
        body.addProperty("userId", userId);
        command(listener, "POST", "feed/" + postId + "/likes", body);
    }

    public void dislikePost(int postId, int userId, Listener<Object> listener) {
        command(listener, "DELETE", "feed/" + postId + "/likes?userId=" + userId, null);
    }

    public void commentPost(int postId, int userId, String message, Listener<Object> listener) {
        JsonObject body = new JsonObject();
        body.addProperty("userId", userId);
        body.addProperty("message", message);
        command(listener, "POST", "feed/" + postId + "/comments", body);
    }

    /**
     * A post's comments, newest first (ArrayList of APIInterface.FeedComment), or null.
     */
    public void getAllComments(int postId, int page, int records, Listener<Object> listener) {
        run(listener, failure -> null, call -> call.get("feed/" + postId + "/comments" + paging(page, records),
                new TypeToken<ArrayList<APIInterface.FeedComment>>() {}.getType()));
    }

    public void deletePost(int postId, int userId, Listener<Object> listener) {
        command(listener, "DELETE", "feed/" + postId + "?userId=" + userId, null);
    }

    // ------------------------------------------------------------------ the HTTP core

    /**
     * A refusal or failure of a request; status -1 when the server could not be reached.
     */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Work {
        Object run(Call call) throws Exception;
    }

    private interface ErrorValue {
        Object of(Failure failure);
    }

    private static Object errorOf(Failure failure) {
        return failure.status == 401 || failure.status == 403 ? String.valueOf(failure.status) : "error";
    }

    /**
     * A command: null when the server accepted it.
     */
    private void command(Listener<Object> listener, String method, String path, JsonElement body) {
        run(listener, BackOffice::errorOf, call -> {
            call.send(method, path, body);
            return null;
        });
    }

    /**
     * Runs work in the background for the issuer current now, then hands its result (or the error
     * value of its failure) to the listener on the main thread.
     */
    private void run(Listener<Object> listener, ErrorValue error, Work work) {
        Call call = new Call(currentIssuer, currentKID);
        executor.execute(() -> {
            Object result;
            try {
                result = work.run(call);
            } catch (Failure failure) {
                result = error.of(failure);
            } catch (Exception e) {
                result = error.of(new Failure(-1, e.toString()));
            }
            if (listener != null) {
                Object answer = result;
                mainHandler.post(() -> listener.onResponse(answer));
            }
        });
    }

    /**
     * Requests made for one issuer, with its token and the user signed in when the call is made.
     */
    private final class Call {
        final String issuer;
        final String kid;
        final int userId;
        final String guid;

        Call(String issuer, String kid) {
            this.issuer = issuer;
            this.kid = kid;
            this.userId = preferences.getInt("UserId_" + issuer, -1);
            this.guid = preferences.getString("GUID_" + issuer, null);
        }

        JsonElement get(String path) throws Failure {
            return send("GET", path, null);
        }

        <T> T get(String path, Type type) throws Failure {
            return gson.fromJson(get(path), type);
        }

        /**
         * Sends with the issuer's token, fetching one when none is kept or the server no longer
         * takes it.
         */
        JsonElement send(String method, String path, JsonElement body) throws Failure {
            String token = keptToken("MY_TOKEN_" + issuer);
            if (token == null && issuer.equals(MAIN_ISSUER)) {
                token = keptToken("MY_TOKEN");
            }
            if (token == null) {
                token = fetchToken(kid, issuer, "MY_TOKEN_" + issuer).get("token").getAsString();
            }
            try {
                return request(method, path, body, token, this);
            } catch (Failure failure) {
                if (failure.status != 401) {
                    throw failure;
                }
                token = fetchToken(kid, issuer, "MY_TOKEN_" + issuer).get("token").getAsString();
                return request(method, path, body, token, this);
            }
        }
    }

    private String keptToken(String key) {
        String token = preferences.getString(key, null);
        long expiry = preferences.getLong(key.replace("MY_TOKEN", "MY_TOKEN_DATE"), 0);
        return token != null && expiry > System.currentTimeMillis() ? token : null;
    }

    /**
     * Asks for a token (the answer also holds the app's update priority) and keeps it under key.
     */
    private JsonObject fetchToken(String kid, String issuer, String key) throws Failure {
        JsonObject body = new JsonObject();
        body.addProperty("kid", kid);
        body.addProperty("iss", issuer);
        body.addProperty("version", versionCode());
        body.addProperty("platform", "android");
        JsonObject answer = request("POST", "auth/token", body, null, null).getAsJsonObject();
        preferences.edit()
                .putString(key, answer.get("token").getAsString())
                .putLong(key.replace("MY_TOKEN", "MY_TOKEN_DATE"),
                        System.currentTimeMillis() + answer.get("expiresIn").getAsLong() * 1000 - TOKEN_MARGIN_MILLIS)
                .apply();
        return answer;
    }

    private long versionCode() {
        try {
            return PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * One HTTP exchange. The call's signed-in user, if any, goes along in X-User-Id and X-User-Guid.
     */
    private JsonElement request(String method, String path, JsonElement body, String token, Call call) throws Failure {
        HttpURLConnection connection = null;
        try {
            String base = System.getProperty("backoffice.url", "http://localhost:8089/");
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (call != null && call.userId != -1 && call.guid != null) {
                connection.setRequestProperty("X-User-Id", String.valueOf(call.userId));
                connection.setRequestProperty("X-User-Guid", call.guid);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            JsonElement answer = text.isEmpty() ? null : JsonParser.parseString(text);
            if (status >= 300) {
                JsonElement message = answer != null && answer.isJsonObject() ? answer.getAsJsonObject().get("message") : null;
                throw new Failure(status, message != null && !message.isJsonNull() ? message.getAsString() : "HTTP " + status);
            }
            return answer;
        } catch (IOException e) {
            throw new Failure(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String paging(int page, int records) {
        return "?page=" + page + "&records=" + records;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
