package pt.aldalor.apic;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pt.aldalor.backend.database.DatabaseHelper;
import pt.aldalor.backend.services.BackOffice;

/**
 * The application: one shared preferences file, the local database and the back office client for every screen.
 * Java, because callers use both App.instance and App.getInstance(), .database and getDatabase(), and so on.
 */
public class App extends Application {

    /** Developer key handed to the YouTube player; none is configured. */
    public static final String API_KEY = "";

    public static App instance;

    private SharedPreferences preferences;
    private DatabaseHelper database;
    private BackOffice backOffice;
    private MainActivity mainActivity;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        database = new DatabaseHelper(this);
        backOffice = new BackOffice(this, preferences, database);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public DatabaseHelper getDatabase() {
        return database;
    }

    public BackOffice getBackOffice() {
        return backOffice;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
