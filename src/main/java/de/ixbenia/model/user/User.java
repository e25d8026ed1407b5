/*
 * Represents an account with login, Facebook and wanderreitkarte data, linked to one Profile and
 * one Preferences record by their ids. getProfile and getPreferences load the linked object lazily
 * through ProfileManager and PreferencesManager and then cache it. setProfile and setPreferences
 * store the object and copy its getId into the link field, which keeps the two in step. Expiration
 * dates are held as GMT text in yyyy-MM-dd HH:mm:ss and converted on demand to a Date or to a
 * compact yyyyMMdd string.
 */
package de.ixbenia.model.user;

import de.dravavio.databasehelper.Database;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.model.manager.PreferencesManager;
import de.ixbenia.model.manager.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class User {

	public static String TABLE = "user";

	public static String KEY_ID = "id";
	public static String KEY_PREFERENCES_ID = "preferencesId";
	public static String KEY_PROFILE_ID = "profileId";
	public static String KEY_USER_ID = "userId";
	public static String KEY_EMAIL = "eMailAddress";
	public static String KEY_PASSWORD = "password";
	public static String KEY_FACEBOOK_ID = "facebookId";
	public static String KEY_FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
	public static String KEY_IS_LOGIN_USER = "isAppUser";
	public static String KEY_WANDERREITKARTE_ID = "wanderreitkarteId";
	public static String KEY_WANDERREITKARTE_ID_EXPIRATION_DATE = "wanderreitkarteIdExpirationDate";

	/**
	 * This is the database key returned by getDBId. Unlike userId, it has no JSON key.
	 */
	private int id;

	@JSONElement(key = "id")
	private int userId;

	@JSONElement(key = "email")
	private String eMailAddress;

	@JSONElement(key = "password")
	private String password;

	@JSONElement(key = "facebook_id")
	private long facebookId;

	@JSONElement(key = "facebook_access_token")
	private String facebookAccessToken;

	@JSONElement(key = "wanderreitkarte_id")
	private String wanderreitkarteId;

	@JSONElement(key = "wanderreitkarte_id_expiration")
	private String wanderreitkarteIdExpirationDate;

	/**
	 * It has no JSON key, so it stays false unless setIsAppUser is called.
	 */
	private boolean isAppUser = false;

	// Related objects
	private int preferencesId;
	/**
	 * These fields hold the getId values of the linked records, which are the values the managers
	 * are queried with.
	 */
	private int profileId;

	private Preferences preferences;
	private Profile profile;

	public int getPreferencesId() {
		return this.preferencesId;
	}

	public void setPreferencesId(int preferencesId) {
		this.preferencesId = preferencesId;
	}

	public int getProfileId() {
		return this.profileId;
	}

	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	public int getDBId() {
		return this.id;
	}

	public void setDBId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.userId;
	}

	public void setId(final int value) {
		this.userId = value;
	}

	/**
	 * Writes the same field as setEMailAddress.
	 */
	public void setEMail(final String value) {
		this.eMailAddress = value;
	}

	public void setIsAppUser(boolean isAppUser) {
		this.isAppUser = isAppUser;
	}

	public boolean isAppUser() {
		return this.isAppUser;
	}

	public Profile getProfile() {
		// The lookup runs only while the cached profile is null. Once a profile is loaded, a later
		// setProfileId does not clear it, so the old object keeps being returned.
		if (this.profile == null) {
			this.profile = ProfileManager.findById(this.profileId);
		}

		return this.profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;

		// Copies the profile's shared id, not its database key. A null profile throws
		// NullPointerException here.
		this.profileId = profile.getId();
	}

	public Preferences getPreferences() {
		if (this.preferences == null) {
			this.preferences = PreferencesManager.findById(this.preferencesId);
		}

		return this.preferences;
	}

	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;

		// Follows the same rule as setProfile. The link takes preferences.getId(), which is -1 for
		// a Preferences whose id was never set.
		this.preferencesId = preferences.getId();
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEMailAddress() {
		return this.eMailAddress;
	}

	public void setEMailAddress(final String eMailAddress) {
		this.eMailAddress = eMailAddress;
	}

	public void saveIfNotExists() {
		// Calls Database.save with no existence check of its own. Whether an existing row is
		// skipped, replaced or added again is decided inside Database.save.
		Database.save(this);
	}

	public long getFacebookId() {
		return this.facebookId;
	}

	public void setFacebookId(final long value) {
		this.facebookId = value;
	}

	public void setFacebookAccessToken(final String value) {
		this.facebookAccessToken = value;
	}

	public String getFacebookAccessToken() {
		return this.facebookAccessToken;
	}

	public String getWanderreitkarteId() {
		return this.wanderreitkarteId;
	}

	public void setWanderreitkarteId(final String value) {
		this.wanderreitkarteId = value;
	}

	public boolean hasWanderreitkarteIdExpirationDate() {
		// This only tests for null. An unparsable string still counts as present, and the date
		// getters then fall back to the current time.
		return (this.wanderreitkarteIdExpirationDate != null);
	}

	public String getWanderreitkarteIdExpirationDate() {
		return this.wanderreitkarteIdExpirationDate;
	}

	public void setWanderreitkarteIdExpirationDate(final String value) {
		this.wanderreitkarteIdExpirationDate = value;
	}

	public void setWanderreitkarteIdExpirationDate(final Date value) {
		// Uses the same pattern and GMT zone as the parser below, so the stored text round-trips
		// to the second. If formatting throws, the current time is stored instead.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		try {
			this.wanderreitkarteIdExpirationDate = sdf.format(value);
		}
		catch (final Exception e) {
			this.wanderreitkarteIdExpirationDate = sdf.format(new Date());
		}
	}

	public Date getWanderreitkarteIdExpirationAsDate() {
		// parse 2012-12-12 00:00:00, for example

		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

			// A null or unparsable value makes parse throw and ends in the catch, so callers get
			// the current time rather than null.
			return sdf.parse(this.wanderreitkarteIdExpirationDate);
		}
		catch (final Exception e) {
			return new Date();
		}
	}

	public String getWanderreitkarteIdExpirationAsRegisterDate() {
		// return yyyyMMdd (without ':', '-' and ' ')
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Parsing and formatting both use GMT, so stored text at 23:10 on some day gives that same
		// day's yyyyMMdd. Formatting in a zone east of GMT would roll it over to the next day. A
		// missing or bad expiration yields today through the fallback in
		// getWanderreitkarteIdExpirationAsDate.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		try {
			return sdf.format(getWanderreitkarteIdExpirationAsDate());
		}
		catch (final Exception e) {
			return sdf.format(new Date()); // "today"
		}
	}

	@Override public String toString() {
		// Prints the shared userId and the e-mail only; the database id and the other fields are
		// left out.
		return "userId: " + this.userId + " email: " + this.eMailAddress;
	}

}
