/*
 * Stores a user's profile: names, birthdate, language, premium state and references to two images.
 * Dates are kept as text in the pattern yyyy-MM-dd HH:mm:ss and are read and written in GMT.
 * getBirthdate and the premium expiration accessors convert between that text and Date. The image
 * getters ignore the cached Image fields and look up ImageManager by the stored UUID on every
 * call. As in the other user classes, a database key (getDBId) sits beside the id under JSON key
 * "id" (getId).
 */
package de.ixbenia.model.user;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.model.Image;
import de.ixbenia.model.manager.ImageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Profile {

	public static String TABLE = "profile";

	public static String KEY_ID = "id";
	public static String KEY_PROFILE_ID = "profileId";
	public static String KEY_FIRST_NAME = "firstName";
	public static String KEY_LAST_NAME = "lastName";
	public static String KEY_BIRTHDATE = "birthdate";
	public static String KEY_LANGUAGE = "language";
	public static String KEY_PROFILE_IMAGE_ID = "profileImageId";
	public static String KEY_PROFILE_IMAGE_UUID = "profileImageUuid";
	public static String KEY_TIMELINE_IMAGE_ID = "timelineImageId";
	public static String KEY_TIMELINE_IMAGE_UUID = "timelineImageUuid";
	public static String KEY_PREMIUM_DATA_NEEDS_TO_BE_SYNCED = "premiumDataNeedsToBeSynced";
	public static String KEY_PREMIUM_STATUS = "premiumStatus";
	public static String KEY_PREMIUM_EXPIRATION = "premiumExpirationDate";

	@PrimaryKey(autoIncrement = true)
	private int id;

	/**
	 * This is the shared id behind getId and setId. A User links to its profile by holding this
	 * value, not the database key.
	 */
	@Identifier
	@JSONElement(key = "id")
	private int profileId;

	@JSONElement(key = "first_name")
	private String firstName;

	@JSONElement(key = "last_name")
	private String lastName;

	@JSONElement(key = "display_name")
	private String displayName;

	@JSONElement(key = "birthdate")
	private String birthdate;

	@JSONElement(key = "language")
	private String language;

	@JSONElement(key = "premium_status")
	private int premiumStatus;

	@JSONElement(key = "premium_expiration")
	private String premiumExpiration;

	/**
	 * The image getters use only the UUID fields for their lookup. These ids are stored and
	 * returned but play no part in it.
	 */
	private int profileImageId;

	private String profileImageUuid;

	// UUID of the timeline image
	private String timelineImageUuid;

	/**
	 * getProfileImage and getTimelineImage neither read nor fill these two fields.
	 */
	private Image profileImage;

	private Image timelineImage;

	private int timelineImageId;

	// Flag noting if premium data still needs to be synced.
	private boolean premiumDataNeedsToBeSynced = false;

	public String getTimelineImageUuid() {
		return this.timelineImageUuid;
	}

	public void setTimelineImageUuid(String timelineImageUuid) {
		this.timelineImageUuid = timelineImageUuid;
	}

	public String getProfileImageUuid() {
		return this.profileImageUuid;
	}

	public void setProfileImageUuid(String profileImageUuid) {
		this.profileImageUuid = profileImageUuid;
	}

	public int getTimelineImageId() {
		return this.timelineImageId;
	}

	public void setTimelineImageId(int timelineImageId) {
		this.timelineImageId = timelineImageId;
	}

	public int getProfileImageId() {
		return this.profileImageId;
	}

	public void setProfileImageId(int profileImageId) {
		this.profileImageId = profileImageId;
	}

	public int getDBId() {
		return this.id;
	}

	public void setDBId(int id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getBirthdateAsString() {
		return this.birthdate;
	}

	/**
	 * Returns null for a missing, empty or unparsable birthdate. The stored text is read as GMT.
	 */
	public Date getBirthdate() {
		if (this.birthdate == null || this.birthdate.length() == 0) {
			return null;
		}

		// SimpleDateFormat is not thread-safe, so each call builds its own local instance instead
		// of sharing one.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date dateObject;

		try {
			// Without GMT the text would be read in the JVM's default zone, and the resulting
			// instant would shift by that zone's offset.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			dateObject = formatter.parse(this.birthdate);
			return dateObject;
		}
		catch (ParseException e) {
			return null;
		}
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public int getPremiumStatus() {
		return this.premiumStatus;
	}

	public void setPremiumStatus(int premiumStatus) {
		this.premiumStatus = premiumStatus;
	}

	public String getPremiumExpiration() {
		return this.premiumExpiration;
	}

	public void setPremiumExpiration(String premiumExpiration) {
		this.premiumExpiration = premiumExpiration;
	}

	/**
	 * This only checks for null. An empty or malformed string still counts as present, even though
	 * getPremiumExpirationAsDate falls back to the current time for it.
	 */
	public boolean hasPremiumExpirationDate() {
		return (this.premiumExpiration != null);
	}

	/**
	 * Writes the same pattern and zone that getPremiumExpirationAsDate parses, so a round trip
	 * keeps the instant to the second. For example, a value at 12:30:45.678 GMT is stored as text
	 * ending in 12:30:45 and reads back without the 678 ms.
	 */
	public void setPremiumExpirationDate(final Date value) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		try {
			this.premiumExpiration = sdf.format(value);
		}
		catch (final Exception e) {
			// If formatting throws, the expiration becomes the current time instead of keeping its
			// old value.
			this.premiumExpiration = sdf.format(new Date());
		}
	}

	/**
	 * A null, empty or unparsable expiration comes back as the current time, not null. Callers
	 * that need to tell "unset" apart must check hasPremiumExpirationDate first.
	 */
	public Date getPremiumExpirationAsDate() {
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

			return sdf.parse(this.premiumExpiration);
		}
		catch (final Exception e) {
			// ignore, return "now"
		}

		return new Date();
	}

	public boolean shouldPremiumDataBeSynced() {
		return this.premiumDataNeedsToBeSynced;
	}

	public void setPremiumDataNeedsToBeSynced(final boolean value) {
		this.premiumDataNeedsToBeSynced = value;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(final String language) {
		this.language = language;
	}

	public Image getProfileImage() {
		// Each call goes through ImageManager with the current UUID, so a changed profileImageUuid
		// takes effect on the next call. What a null UUID yields is decided by ImageManager.
		return ImageManager.findById(profileImageUuid);
	}

	public Image getTimelineImage() {
		return ImageManager.findById(timelineImageUuid);
	}

	public int getId() {
		return this.profileId;
	}

	public void setId(int id) {
		this.profileId = id;
	}

}
