/*
 * Maps the member to the user table that DatabaseHelper creates, and every field marked
 * @DatabaseField becomes one column. CctvApplication reads every row at start and takes the first
 * as the current member, and its user DAO is the way to write changes back. OrmLite builds these
 * objects itself, so the class relies on its implicit no-argument constructor. Any constructor
 * with parameters would need a no-argument one beside it.
 */
package com.syvarel.app.bma.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The signed-in member, kept in the user table so that the member stays signed in across starts.
 */
@DatabaseTable(tableName = "user")
public class User {

    /**
     * id is the primary key, which is why the DAO's key type is String in Dao<User, String>.
     * Creating a second row with an id that is already stored clashes with that key.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String password;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String lastName;
    @DatabaseField
    private String pid;
    @DatabaseField
    private String career;
    /**
     * dob is the only column that is not a String; every other value, including the notification
     * settings and counts, is stored as text.
     */
    @DatabaseField
    private Date dob;
    @DatabaseField
    private String email;
    @DatabaseField
    private String gender;
    @DatabaseField
    private String roads;
    @DatabaseField
    private String profileImage;
    /**
     * The notification settings and counts are strings, like those in Gcm, so whatever on, off or
     * numeric meaning they carry is decided by the code that reads them.
     */
    @DatabaseField
    private String notiPublic;
    @DatabaseField
    private String notiEvent;
    @DatabaseField
    private String notiStatus;
    @DatabaseField
    private String notiSounds;
    @DatabaseField
    private String notiVibrations;
    @DatabaseField
    private String notiPublicCount;
    @DatabaseField
    private String notiEventCount;
    @DatabaseField
    private String notiEventList;

    /**
     * Every column has a getter and a setter, so a loaded member can be changed field by field
     * before the DAO writes the row back.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCareer() {
        return career;
    }

    public void setCareer(String career) {
        this.career = career;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRoads() {
        return roads;
    }

    public void setRoads(String roads) {
        this.roads = roads;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getNotiPublic() {
        return notiPublic;
    }

    public void setNotiPublic(String notiPublic) {
        this.notiPublic = notiPublic;
    }

    public String getNotiEvent() {
        return notiEvent;
    }

    public void setNotiEvent(String notiEvent) {
        this.notiEvent = notiEvent;
    }

    public String getNotiStatus() {
        return notiStatus;
    }

    public void setNotiStatus(String notiStatus) {
        this.notiStatus = notiStatus;
    }

    public String getNotiSounds() {
        return notiSounds;
    }

    public void setNotiSounds(String notiSounds) {
        this.notiSounds = notiSounds;
    }

    public String getNotiVibrations() {
        return notiVibrations;
    }

    public void setNotiVibrations(String notiVibrations) {
        this.notiVibrations = notiVibrations;
    }

    public String getNotiPublicCount() {
        return notiPublicCount;
    }

    public void setNotiPublicCount(String notiPublicCount) {
        this.notiPublicCount = notiPublicCount;
    }

    public String getNotiEventCount() {
        return notiEventCount;
    }

    public void setNotiEventCount(String notiEventCount) {
        this.notiEventCount = notiEventCount;
    }

    public String getNotiEventList() {
        return notiEventList;
    }

    public void setNotiEventList(String notiEventList) {
        this.notiEventList = notiEventList;
    }
}
