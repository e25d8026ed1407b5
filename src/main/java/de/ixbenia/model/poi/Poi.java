/*
 * Holds one point of interest plus the table and column names used to store it locally. The fields
 * annotated with JSONElement map to JSON keys, while dbId, userId and isSynced are local only.
 * Coordinates are doubles, and the E6 getters scale them to integer millionths. getGeoPoint and
 * setGeoPoint convert to and from an osmdroid GeoPoint. The creation time is a GMT string that is
 * parsed lazily into a cached Date, and the user is resolved through UserManager by userId.
 */
package de.ixbenia.model.poi;

import android.content.res.Resources;

import de.ixbenia.R;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class Poi {
	/**
	 * KEY_DB_ID names the local row id column, while KEY_ID names the column for poiId from JSON.
	 */
	public static String TABLE = "poi";
	public static String KEY_ID = "poiId";
	public static String KEY_UUID = "poiUUID";
	public static String KEY_DB_ID = "id";
	public static String KEY_TYPE = "type";
	public static String KEY_CREATED = "created";
	public static String KEY_TITLE = "title";
	public static String KEY_SUBTITLE = "subtitle";
	public static String KEY_LATITUDE = "latitude";
	public static String KEY_LONGITUDE = "longitude";
	public static String KEY_ALTITUDE = "altitude";
	public static String KEY_USER_ID = "userId";
	public static String KEY_IS_SYNCED = "isSynced";
	
	/**
	 * This is the only type with a label in getTypeAsString; the default type -1 yields an empty
	 * string.
	 */
	public static final int TYPE_STABLE = 0;
	
	@JSONElement(key = "id")
	private int poiId = -1;
	@JSONElement(key = "uuid")
	private String uuid = null;
	@JSONElement(key = "title")
	private String title;
	@JSONElement(key = "subtitle")
	private String subtitle;
	@JSONElement(key = "type")
	private int type = -1;
	@JSONElement(key = "created")
	private String created;
	@JSONElement(key = "latitude")
	private double latitude = 0;
	@JSONElement(key = "longitude")
	private double longitude = 0;
	@JSONElement(key = "altitude")
	private double altitude = 0;
	
	//NOT SERIALIZED BY JSON
	private Date createdAsDate = null;
	/**
	 * dbId stays 0 until a stored row id is set, userId starts at -1, and isSynced starts true.
	 */
	private int dbId = 0;
    private int userId = -1;
    private boolean isSynced = true;
	
	public int getDBId() {
		return dbId;
	}

	public void setDBId(int dbId) {
		this.dbId = dbId;
	}
	
	public int getId() {
		return poiId;
	}

	public void setId(int poiId) {
		this.poiId = poiId;
	}
	
	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getTypeAsString(Resources resources) {
		switch (type) {
			case Poi.TYPE_STABLE:
				return resources.getString(R.string.offline_map_type_stable);
			default:
				return "";
		}
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}
	
	/**
	 * Any formatting failure, such as a null date, leaves created as an empty string instead of
	 * throwing.
	 */
	public void setCreated(Date date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.created = format.format(date);
		} catch (Exception exception) {
			this.created = "";
		}
	}
	
	/**
	 * Parsed on first use and cached; a null or unparsable created value falls back to the current
	 * time, which is cached too.
	 */
	public Date getCreatedAsDate() {
		if (this.createdAsDate == null) {
			try{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				this.createdAsDate = format.parse(this.created);
			} catch (Exception exception) {
				this.createdAsDate = new Date();
			}
		}
		
		return this.createdAsDate;
	}
	
	/**
	 * The primitive field is boxed on return; setLatitude unboxes its argument, so passing null
	 * throws NullPointerException.
	 */
	public Double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	public int getLatitudeE6() {
		// Scales degrees to millionths and truncates toward zero, so 52.5123456 gives 52512345 and
		// -13.4 gives -13400000.
		return (int)(this.latitude * 1000000); 
	}
	
	public Double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	public int getLongitudeE6() {
		return (int)(this.longitude * 1000000); 
	}
	
	public Double getAltitude() {
		return altitude;
	}
	
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	
	public int getAltitudeE6() {
		// Applies the same scaling to altitude, so 35.5 gives 35500000.
		return (int)(this.altitude * 1000000); 
	}

	public GeoPoint getGeoPoint() {
		// Builds a new GeoPoint on each call from the three stored values.
		return new GeoPoint(latitude, longitude, altitude);
	} 
	
	public void setGeoPoint(final GeoPoint geopoint) {
		this.latitude = geopoint.getLatitude();
		this.longitude = geopoint.getLongitude();
		this.altitude = geopoint.getAltitude();
	}

    public User getUser(){
        // Looks the user up through UserManager on every call using userId; no User reference is
        // stored.
        return UserManager.findById(this.userId);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isSynced() {
        return this.isSynced;
    }

    public void setSynced(boolean b){
        this.isSynced = b;
    }
}
