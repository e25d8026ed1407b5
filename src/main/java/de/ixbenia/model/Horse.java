/*
 * Holds one horse's record as a plain data object, with column-name constants for a local table
 * named horse and JSONElement keys that map its fields to JSON. Integer fields that start at -1
 * mark values not yet set, and the derived getters turn that state into null or an empty string.
 * The birthdate is stored as text and parsed only on demand by getBirthdate, which getAge builds
 * on. Horse type and gender are indexes into string arrays from the app's resources, so turning
 * them into text needs a Context.
 */
package de.ixbenia.model;

import android.content.Context;
import android.util.Log;

import de.ixbenia.R;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.model.manager.ImageManager;
import de.ixbenia.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Horse {

    private static final String TAG = "Horse";

    //table
    public static String TABLE = "horse";

    // columns
    public static String KEY_ID = "id";
    public static String KEY_HORSE_ID = "horseId";
    public static String KEY_HORSE_UUID = "horseUUID";
    public static String KEY_USER_ID = "userId";
    public static String KEY_IMAGE_ID = "imageId";
    public static String KEY_IMAGE_UUID = "imageUuid";
    public static String KEY_NAME = "name";
    public static String KEY_BIRTHDATE = "birthdate";
    public static String KEY_HORSE_TYPE = "horseType";
    public static String KEY_GENDER_TYPE = "genderType";
    public static String KEY_RACE = "race";
    public static String KEY_HEIGHT = "height";
    public static String KEY_WEIGHT = "weight";
    public static String KEY_INSURANCE = "insurance";
    public static String KEY_INSURANCE_NUMBER = "insuranceNumber";
    public static String KEY_LIFE_NUMBER = "lifeNumber";
    public static String KEY_SYNCED = "isSynced";
    public static String KEY_IS_DELETED = "isDeleted";

    /**
     * Local row id returned by getDBId; it has no JSONElement key, unlike horseId, which is read
     * from the JSON key id.
     */
    private int id;

    /**
     * Defaults to -1 until setId or JSON mapping assigns a value.
     */
    @JSONElement(key = "id")
    private int horseId = -1;

    @JSONElement(key = "uuid")
    private String horseUUID = null;

    private int userId;

    /**
     * getImage looks the image up by this value, not by imageId.
     */
    private String imageUUID;

    private int imageId;

    @JSONElement(key = "name")
    private String name;

    /**
     * Kept as raw text; getBirthdate expects the form yyyy-MM-dd HH:mm:ss.
     */
    @JSONElement(key = "birthdate")
    private String birtdate;

    @JSONElement(key = "horse_type")
    private int horseType = -1;

    @JSONElement(key = "gender_type")
    private int genderType = -1;

    @JSONElement(key = "race")
    private String race;

    @JSONElement(key = "height")
    private int height = -1;

    @JSONElement(key = "weight")
    private int weight = -1;

    @JSONElement(key = "insurance")
    private String insurance;

    @JSONElement(key = "insurance_number")
    private String insuranceNumber;

    @JSONElement(key = "life_number")
    private String lifeNumber;

    /**
     * Neither flag has a JSONElement key, and both start false.
     */
    private boolean mSynced = false;
    private boolean isDeleted = false;

    public int getDBId() {
        return id;
    }

    public void setDBId(int id) {
        this.id = id;
    }

    public int getId() {
        return horseId;
    }

    public void setId(int horseId) {
        this.horseId = horseId;
    }

    public String getUUID() {
        return horseUUID;
    }

    public void setUUID(String horseUUID) {
        this.horseUUID = horseUUID;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getImageUUID() {
        return imageUUID;
    }

    public void setImageUUID(String imageUUID) {
        this.imageUUID = imageUUID;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    /**
     * Calls ImageManager with imageUUID on every call; nothing is cached in this object.
     */
    public Image getImage() {
        return ImageManager.findById(imageUUID);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirtdateAsString() {
        return birtdate;
    }

    public void setBirtdate(String birtdate) {
        this.birtdate = birtdate;
    }

    /**
     * Returns null for a null or empty string, and also, after logging the ParseException, for
     * text that does not match the pattern; for example 2015-06-01 08:30:00 parses in the device's
     * default time zone.
     */
    public Date getBirthdate() {
        if (birtdate == null || birtdate.length() == 0)
            return null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsed;
        try {
            parsed = sdf.parse(birtdate);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        } catch (ParseException e) {
            Log.e(TAG, e.toString());
            return null;
        }
        return parsed;
    }

    /**
     * Builds on getBirthdate, so any null there gives null here; otherwise the whole years between
     * the birthdate and Utils.now() are cast to int and returned as a decimal string.
     */
    public String getAge() {
        Date birthdate = getBirthdate();
        if (birthdate == null) {
            return null;
        }
        Date now = Utils.now();
        int years = (int) Utils.yearsBetween(birthdate, now);
        // A result of exactly 113 years is treated like a missing birthdate and yields null.
        if (years == 113) {
            return null;
        }
        return years + "";
    }

    public int getHorseType() {
        return horseType;
    }

    public void setHorseType(int horseType) {
        this.horseType = horseType;
    }

    /**
     * Uses horseType as a direct index into the horse_type resource array, which is loaded before
     * the check. A negative value gives an empty string, and a value at or past the array length
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getHorseTypeAsString(Context context) {
        String[] horseTypes = context.getResources().getStringArray(R.array.horse_type);
        if (horseType < 0) {
            return "";
        }
        return horseTypes[horseType];
    }

    public int getGenderType() {
        return genderType;
    }

    public void setGenderType(int genderType) {
        this.genderType = genderType;
    }

    /**
     * Same lookup as getHorseTypeAsString, on the horse_gender array indexed by genderType.
     */
    public String getGenderTypeAsString(Context context) {
        String[] horseGenderTypes = context.getResources().getStringArray(R.array.horse_gender);
        if (genderType < 0) {
            return "";
        }
        return horseGenderTypes[genderType];
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Both the -1 default and 0 give null, so callers get no text for an unset height; height 165
     * gives "165".
     */
    public String getHeightAsString() {
        if (height > 0) {
            return String.valueOf(height);
        }
        return null;
    }

    /**
     * Follows the same rule as getHeightAsString, applied to weight.
     */
    public String getWeightAsString() {
        if (weight > 0) {
            return String.valueOf(weight);
        }
        return null;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getInsurance() {
        return insurance;
    }

    public void setInsurance(String insurance) {
        this.insurance = insurance;
    }

    public String getInsuranceNumber() {
        return insuranceNumber;
    }

    public void setInsuranceNumber(String insuranceNumber) {
        this.insuranceNumber = insuranceNumber;
    }

    public String getLifeNumber() {
        return lifeNumber;
    }

    public void setLifeNumber(String lifeNumber) {
        this.lifeNumber = lifeNumber;
    }

    public boolean isSynced() {
        return mSynced;
    }

    public void setSynced(boolean synced) {
        this.mSynced = synced;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
