package pt.aldalor.backend.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.SubCategory;
import pt.aldalor.backend.database.tables.UserLike;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.database.tables.tag.Tag;

/**
 * The local cache of the back office's content (ORMLite on Android's SQLite). Rows of an event
 * keep their issuer in the column "issuer". Every list it returns is a java.util.ArrayList.
 * Java, so that both database.infoDao and database.getInfoDao() work, and lookupFirstImageFor
 * reaches Kotlin as a platform type.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "apic.db";
    private static final int DATABASE_VERSION = 1;
    private static final Class<?>[] TABLES = {InfoItem.class, CalendarItem.class, Publicity.class,
            Image.class, Option.class, Tag.class, SubCategory.class, InterestPoint.class, UserLike.class};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The database is a cache of the server, so a new version starts empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    public Dao<Publicity, Integer> getPublicityDao() throws SQLException {
        return getDao(Publicity.class);
    }

    public Dao<InfoItem, Integer> getInfoDao() throws SQLException {
        return getDao(InfoItem.class);
    }

    public Dao<CalendarItem, Integer> getCalendarDao() throws SQLException {
        return getDao(CalendarItem.class);
    }

    public Dao<Image, Integer> getImageDao() throws SQLException {
        return getDao(Image.class);
    }

    public Dao<InterestPoint, Integer> getInterestPointsDao() throws SQLException {
        return getDao(InterestPoint.class);
    }

    private Dao<Option, Integer> getOptionDao() throws SQLException {
        return getDao(Option.class);
    }

    private Dao<Tag, Integer> getTagDao() throws SQLException {
        return getDao(Tag.class);
    }

    private Dao<SubCategory, Integer> getSubCategoryDao() throws SQLException {
        return getDao(SubCategory.class);
    }

    private Dao<UserLike, Integer> getLikeDao() throws SQLException {
        return getDao(UserLike.class);
    }

    // ------------------------------------------------------------------ reads

    /**
     * Info items of one issuer whose column field equals value (a null value matches null), ordered
     * by the column orderBy, at most limit of them (-1 = all).
     */
    public List<InfoItem> getInfoItemsFiltered(String issuer, String field, String value, int limit,
                                               String orderBy, boolean ascending) throws SQLException {
        return queryInfos(issuer, field, value, limit, orderBy, ascending, null);
    }

    /**
     * As the 6-argument form, for every issuer.
     */
    public List<InfoItem> getInfoItemsFiltered(String field, String value, int limit, String orderBy,
                                               boolean ascending) throws SQLException {
        return queryInfos(null, field, value, limit, orderBy, ascending, null);
    }

    /**
     * As the 5-argument form, narrowed to the items that carry a tag with this key (a null tag
     * narrows nothing).
     */
    public List<InfoItem> getInfoItemsFilteredAndTagged(String field, String value, int limit, String orderBy,
                                                        boolean ascending, String tag) throws SQLException {
        return queryInfos(null, field, value, limit, orderBy, ascending, tag);
    }

    /**
     * A null issuer or tag filters nothing.
     */
    private List<InfoItem> queryInfos(String issuer, String field, String value, int limit, String orderBy,
                                      boolean ascending, String tag) throws SQLException {
        QueryBuilder<InfoItem, Integer> query = getInfoDao().queryBuilder();
        query.orderBy(orderBy, ascending).orderBy("id", true);
        if (limit >= 0) {
            query.limit((long) limit);
        }
        Where<InfoItem, Integer> where = query.where();
        if (value == null) {
            where.isNull(field);
        } else {
            where.eq(field, arg(value));
        }
        if (issuer != null) {
            where.and().eq("issuer", arg(issuer));
        }
        if (tag != null) {
            QueryBuilder<Tag, Integer> tagged = getTagDao().queryBuilder().selectColumns("info_id");
            tagged.where().eq("key", arg(tag));
            where.and().in("id", tagged);
        }
        return new ArrayList<>(query.query());
    }

    /**
     * The highlighted items (the set saveHighlights stored last): info items newest first (by
     * createdOn), then sessions in time order; at most limit of them (-1 = all).
     */
    public List<Item> getHighlights(int limit) throws SQLException {
        List<Item> items = new ArrayList<>();
        QueryBuilder<InfoItem, Integer> infos = getInfoDao().queryBuilder().orderBy("createdOn", false);
        infos.where().eq("highlight", true);
        items.addAll(infos.query());
        QueryBuilder<CalendarItem, Integer> sessions = getCalendarDao().queryBuilder().orderBy("beginTimeInMillis", true);
        sessions.where().eq("highlight", true);
        items.addAll(sessions.query());
        if (limit >= 0 && items.size() > limit) {
            return new ArrayList<>(items.subList(0, limit));
        }
        return items;
    }

    /**
     * All sessions of one issuer (past ones too), by start time, at most limit (-1 = all).
     */
    public List<CalendarItem> getCurrentCalendarEvents(String issuer, int limit, boolean ascending) throws SQLException {
        QueryBuilder<CalendarItem, Integer> query = getCalendarDao().queryBuilder().orderBy("beginTimeInMillis", ascending);
        if (limit >= 0) {
            query.limit((long) limit);
        }
        query.where().eq("issuer", arg(issuer));
        return new ArrayList<>(query.query());
    }

    /**
     * The sessions of one issuer and day ("dd/MM/yyyy", as CalendarItem.startDate) whose category or
     * location equals placeOrTheme, by start time.
     */
    public List<CalendarItem> getCurrentCalendarEvents(String issuer, String placeOrTheme, String day) throws SQLException {
        QueryBuilder<CalendarItem, Integer> query = getCalendarDao().queryBuilder().orderBy("beginTimeInMillis", true);
        Where<CalendarItem, Integer> where = query.where();
        where.and(where.eq("issuer", arg(issuer)), where.eq("startDate", arg(day)),
                where.or(where.eq("category", arg(placeOrTheme)), where.eq("location", arg(placeOrTheme))));
        return new ArrayList<>(query.query());
    }

    /**
     * The first image of an InfoItem or CalendarItem, or null (also for anything else).
     */
    public Image lookupFirstImageFor(Object item) throws SQLException {
        return item instanceof Item ? imagesQuery((Item) item).queryForFirst() : null;
    }

    /**
     * The images of an item in the order they were saved.
     */
    public List<Image> lookupImagesFor(Item item) throws SQLException {
        return new ArrayList<>(imagesQuery(item).query());
    }

    private QueryBuilder<Image, Integer> imagesQuery(Item item) throws SQLException {
        QueryBuilder<Image, Integer> query = getImageDao().queryBuilder().orderBy("id", true);
        query.where().eq("itemId", item.getId()).and().eq("calendar", item instanceof CalendarItem);
        return query;
    }

    /**
     * Publicity of one type (the app's PUB_* values) whose start/end window holds now, by id; at
     * most limit (-1 = all).
     */
    public List<Publicity> queryForActivePublicityWithType(int type, int limit) throws SQLException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = iso.format(new Date());
        QueryBuilder<Publicity, Integer> query = getPublicityDao().queryBuilder().orderBy("id", true);
        if (limit >= 0) {
            query.limit((long) limit);
        }
        Where<Publicity, Integer> where = query.where();
        where.and(where.eq("type", type),
                where.or(where.isNull("startDate"), where.le("startDate", arg(now))),
                where.or(where.isNull("endDate"), where.ge("endDate", arg(now))));
        return new ArrayList<>(query.query());
    }

    /**
     * Whether the user's like list (saveUserLikes) holds this info item, or this session.
     */
    public boolean userLikesItem(Item item, int userId) throws SQLException {
        return getLikeDao().queryBuilder().where().eq("userId", userId).and().eq("itemId", item.getId())
                .and().eq("calendar", item instanceof CalendarItem).countOf() > 0;
    }

    public int update(Image image) throws SQLException {
        return getImageDao().update(image);
    }

    /**
     * Deletes the image rows whose item is gone, and their downloaded files when no other row
     * uses them.
     */
    public void clearUnusedImages() throws SQLException {
        for (Image image : getImageDao().queryForAll()) {
            Dao<? extends Item, Integer> owners = image.isCalendar() ? getCalendarDao() : getInfoDao();
            if (!owners.idExists(image.getItemId())) {
                getImageDao().delete(image);
                deleteFileIfUnused(image.getPath());
            }
        }
    }

    // ------------------------------------------------------------------ writes (for BackOffice)

    /**
     * Replaces the info items of one theme of one issuer: the given items get that issuer and
     * category and are saved with their options, tags and images; the issuer's other rows of the
     * theme are deleted (their images wait for clearUnusedImages). A row kept keeps its highlight.
     */
    public void saveInfos(final String issuer, final String theme, final List<InfoItem> items) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, () -> {
            Set<Integer> ids = new HashSet<>();
            for (InfoItem item : items) {
                ids.add(item.getId());
            }
            QueryBuilder<InfoItem, Integer> old = getInfoDao().queryBuilder();
            old.where().eq("issuer", arg(issuer)).and().eq("category", arg(theme));
            for (InfoItem row : old.query()) {
                if (!ids.contains(row.getId())) {
                    getInfoDao().deleteById(row.getId());
                    deleteChildren(row.getId());
                }
            }
            for (InfoItem item : items) {
                InfoItem row = getInfoDao().queryForId(item.getId());
                item.setHighlight(row != null && row.isHighlight());
                item.setIssuer(issuer);
                item.setCategory(theme);
                saveInfo(item);
            }
            return null;
        });
    }

    /**
     * Replaces the highlights: every row loses its flag, then the given items (InfoItem or
     * CalendarItem) are saved for this issuer, flagged, with their images (and options and tags).
     */
    public void saveHighlights(final String issuer, final List<? extends Item> items) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, () -> {
            for (Dao<? extends Item, Integer> dao : Arrays.<Dao<? extends Item, Integer>>asList(getInfoDao(), getCalendarDao())) {
                UpdateBuilder<? extends Item, Integer> clear = dao.updateBuilder();
                clear.updateColumnValue("highlight", false).where().eq("highlight", true);
                clear.update();
            }
            for (Item item : items) {
                item.setIssuer(issuer);
                item.setHighlight(true);
                if (item instanceof InfoItem) {
                    saveInfo((InfoItem) item);
                } else if (item instanceof CalendarItem) {
                    saveCalendarItem((CalendarItem) item);
                }
            }
            return null;
        });
    }

    /**
     * Replaces the sessions of one issuer, with their images. A session kept keeps its highlight
     * and the id of its device calendar event.
     */
    public void saveCalendarItems(final String issuer, final List<CalendarItem> items) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, () -> {
            Set<Integer> ids = new HashSet<>();
            for (CalendarItem item : items) {
                ids.add(item.getId());
            }
            QueryBuilder<CalendarItem, Integer> old = getCalendarDao().queryBuilder();
            old.where().eq("issuer", arg(issuer));
            for (CalendarItem row : old.query()) {
                if (!ids.contains(row.getId())) {
                    getCalendarDao().deleteById(row.getId());
                }
            }
            for (CalendarItem item : items) {
                CalendarItem row = getCalendarDao().queryForId(item.getId());
                item.setHighlight(row != null && row.isHighlight());
                item.setIssuer(issuer);
                saveCalendarItem(item);
            }
            return null;
        });
    }

    /**
     * Replaces the publicity of one issuer.
     */
    public void savePublicity(final String issuer, final List<Publicity> items) throws SQLException {
        // No transaction: the banners count prints through the same DAO on the main thread, and a
        // transaction held here while that DAO waits would lock both threads.
        DeleteBuilder<Publicity, Integer> old = getPublicityDao().deleteBuilder();
        old.where().eq("issuer", arg(issuer));
        old.delete();
        for (Publicity item : items) {
            item.setIssuer(issuer);
            getPublicityDao().createOrUpdate(item);
        }
    }

    /**
     * Replaces the interest points of one issuer.
     */
    public void saveInterestPoints(final String issuer, final List<InterestPoint> items) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, () -> {
            DeleteBuilder<InterestPoint, Integer> old = getInterestPointsDao().deleteBuilder();
            old.where().eq("issuer", arg(issuer));
            old.delete();
            for (InterestPoint item : items) {
                item.setIssuer(issuer);
                getInterestPointsDao().createOrUpdate(item);
            }
            return null;
        });
    }

    /**
     * Replaces the subcategories of one theme of one issuer.
     */
    public void saveSubcategories(final String issuer, final String theme, final List<SubCategory> items) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, () -> {
            DeleteBuilder<SubCategory, Integer> old = getSubCategoryDao().deleteBuilder();
            old.where().eq("issuer", arg(issuer)).and().eq("category", arg(theme));
            old.delete();
            for (SubCategory item : items) {
                item.setIssuer(issuer);
                item.setCategory(theme);
                getSubCategoryDao().createOrUpdate(item);
            }
            return null;
        });
    }

    /**
     * Replaces the ids of the info items (calendar false) or sessions (calendar true) a user likes.
     */
    public void saveUserLikes(final int userId, final boolean calendar, final List<Integer> itemIds) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, () -> {
            DeleteBuilder<UserLike, Integer> old = getLikeDao().deleteBuilder();
            old.where().eq("userId", userId).and().eq("calendar", calendar);
            old.delete();
            for (int itemId : itemIds) {
                UserLike like = new UserLike();
                like.setUserId(userId);
                like.setItemId(itemId);
                like.setCalendar(calendar);
                getLikeDao().create(like);
            }
            return null;
        });
    }

    /**
     * Records one like the server accepted.
     */
    public void addUserLike(Item item, int userId) throws SQLException {
        if (!userLikesItem(item, userId)) {
            UserLike like = new UserLike();
            like.setUserId(userId);
            like.setItemId(item.getId());
            like.setCalendar(item instanceof CalendarItem);
            getLikeDao().create(like);
        }
    }

    private void saveInfo(InfoItem item) throws SQLException {
        getInfoDao().createOrUpdate(item);
        deleteChildren(item.getId());
        if (item.getOptions() != null) {
            for (Option option : item.getOptions()) {
                option.setInfo(item);
                getOptionDao().create(option);
            }
        }
        if (item.getTags() != null) {
            for (Tag tag : item.getTags()) {
                tag.setInfo(item);
                getTagDao().create(tag);
            }
        }
        replaceImages(item, item.getImages());
    }

    private void saveCalendarItem(CalendarItem item) throws SQLException {
        CalendarItem row = getCalendarDao().queryForId(item.getId());
        if (row != null) {
            item.setCalendarEventId(row.getCalendarEventId());
        }
        getCalendarDao().createOrUpdate(item);
        replaceImages(item, item.getImages());
    }

    private void deleteChildren(int infoId) throws SQLException {
        DeleteBuilder<Option, Integer> options = getOptionDao().deleteBuilder();
        options.where().eq("info_id", infoId);
        options.delete();
        DeleteBuilder<Tag, Integer> tags = getTagDao().deleteBuilder();
        tags.where().eq("info_id", infoId);
        tags.delete();
    }

    /**
     * Replaces an item's image rows; a new row with the link of an old one takes over its
     * downloaded file, and files no row uses any more are deleted.
     */
    private void replaceImages(Item item, List<Image> images) throws SQLException {
        List<Image> old = lookupImagesFor(item);
        DeleteBuilder<Image, Integer> delete = getImageDao().deleteBuilder();
        delete.where().eq("itemId", item.getId()).and().eq("calendar", item instanceof CalendarItem);
        delete.delete();
        if (images != null) {
            for (Image image : images) {
                image.setItemId(item.getId());
                image.setCalendar(item instanceof CalendarItem);
                for (Image row : old) {
                    if (image.getPath().isEmpty() && row.getSourceLink() != null
                            && row.getSourceLink().equals(image.getSourceLink())) {
                        image.setPath(row.getPath());
                    }
                }
                getImageDao().create(image);
            }
        }
        for (Image row : old) {
            deleteFileIfUnused(row.getPath());
        }
    }

    private void deleteFileIfUnused(String path) throws SQLException {
        if (!path.isEmpty() && getImageDao().queryBuilder().where().eq("path", arg(path)).countOf() == 0) {
            new File(path).delete();
        }
    }

    private static SelectArg arg(Object value) {
        return new SelectArg(value);
    }
}
