/*
 * Keeps the state that every screen shares for the life of the process: the display locale, which
 * starts as Thai in Thailand, three reference lists, and the current member. onCreate opens the
 * database through DatabaseHelper, keeps the user DAO for later writes, and restores the first
 * stored user, if there is one, as the current member.
 */
package com.syvarel.app.bma.app;

import android.app.Application;

import com.j256.ormlite.dao.Dao;
import com.syvarel.app.bma.model.Area;
import com.syvarel.app.bma.model.Type;
import com.syvarel.app.bma.model.User;
import com.syvarel.app.bma.model.Zone;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds what every screen shares: the chosen language, the reference lists that MenuActivity
 * loads, and the signed-in member, read back from the user table at start.
 */
public class CctvApplication extends Application {

    private Locale locale = new Locale("th", "TH");
    /**
     * The lists are final and are returned without copying, so a screen that fills or clears one
     * changes what every other screen reads.
     */
    private final List<Area> areas = new ArrayList<Area>();
    private final List<Zone> zones = new ArrayList<Zone>();
    private final List<Type> eventTypes = new ArrayList<Type>();
    private Dao<User, String> userDao;
    private User user;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            userDao = new DatabaseHelper(this).getDao(User.class);
            // If the table is empty or the query throws, user stays null and getCurrentUser
            // returns null until setUser is called.
            List<User> users = userDao.queryForAll();
            if (!users.isEmpty()) {
                user = users.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public List<Area> getAreas() {
        return areas;
    }

    public List<Zone> getZones() {
        return zones;
    }

    public List<Type> getEventTypes() {
        return eventTypes;
    }

    public User getCurrentUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Dao<User, String> getUserDao() {
        return userDao;
    }
}
