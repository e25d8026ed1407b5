/*
 * Holds one user's privacy, notification and e-mail settings as a plain bean. Every setting is a
 * boolean that starts as true, so a freshly built object opts into all of them until a setter or a
 * loaded value turns one off. Two ids exist side by side: the auto-increment database key, read
 * through getDBId and setDBId, and preferencesId, which has the JSON key "id" and is read through
 * getId and setId. The KEY_ constants give the column names that callers use with TABLE.
 */
package de.ixbenia.model.user;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.Ignore;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.annotations.JSONElement;

public class Preferences {

	public static String TABLE = "preferences";

	public static String KEY_ID = "id";
	public static String KEY_PREFERENCES_ID = "preferencesId";
	public static String KEY_GCM_REGISTRATION_ID = "gcmRegistrationId";

	public static String KEY_PUSH_NOTIFICATIONS = "pushNotifications";
	public static String KEY_HORSES_ARE_PUBLIC = "horsesArePublic";
	public static String KEY_ROUTES_ARE_PUBLIC = "routesArePublic";
	public static String KEY_EMAIL_FRIEND = "emailFriendRequest";
	public static String KEY_EMAIL_ACTIVITY = "emailFriendActivity";
	public static String KEY_COULD_BE_FOUND = "couldBeFoundBySearch";
	public static String KEY_COULD_BE_FOUND_NEARBY = "couldBeFoundNearby";
	public static String KEY_EMAIL_NEWSLETTER = "emailNewsletter";

	/**
	 * This is the local row key, kept apart from preferencesId. Callers that need the record's
	 * shared id must use getId, not getDBId.
	 */
	@PrimaryKey(autoIncrement = true)
	private int id;

	/**
	 * It starts at -1, so an object that has not yet had an id set from JSON or setId can be told
	 * apart from one that has.
	 */
	@Identifier
	@JSONElement(key = "id")
	private int preferencesId = -1;

	@JSONElement(key = "push_notifications")
	private boolean pushNotifications = true;

	@JSONElement(key = "could_be_found_nearby")
	private boolean couldBeFoundNearby = true;

	@JSONElement(key = "could_be_found_by_search")
	private boolean couldBeFoundBySearch = true;

	@JSONElement(key = "horses_are_public")
	private boolean horsesArePublic = true;

	@JSONElement(key = "routes_are_public")
	private boolean routesArePublic = true;

	@JSONElement(key = "email_friend_request")
	private boolean emailFriendRequest = true;

	@JSONElement(key = "email_friend_activity")
	private boolean emailFriendActivity = true;

	@JSONElement(key = "email_newsletter")
	private boolean emailNewsletter = true;

	@Ignore
	private String GCMRegistrationId = null;

	public int getDBId() {
		return this.id;
	}

	public void setDBId(int id) {
		this.id = id;
	}

	/**
	 * Returns preferencesId. User.setPreferences copies this value as its link, and
	 * User.getPreferences later passes it to the manager lookup.
	 */
	public int getId() {
		return preferencesId;
	}

	public void setId(int id) {
		this.preferencesId = id;
	}

	public boolean isPushNotifications() {
		return pushNotifications;
	}

	public void setPushNotifications(boolean pushNotifications) {
		this.pushNotifications = pushNotifications;
	}

	public boolean isCouldBeFoundBySearch() {
		return couldBeFoundBySearch;
	}

	public void setCouldBeFoundBySearch(boolean couldBeFoundBySearch) {
		this.couldBeFoundBySearch = couldBeFoundBySearch;
	}

	public boolean isCouldBeFoundNearby() {
		return couldBeFoundNearby;
	}

	public void setCouldBeFoundNearby(boolean couldBeFoundNearby) {
		this.couldBeFoundNearby = couldBeFoundNearby;
	}

	public boolean isHorsesArePublic() {
		return horsesArePublic;
	}

	public void setHorsesArePublic(boolean horsesArePublic) {
		this.horsesArePublic = horsesArePublic;
	}

	public boolean isRoutesArePublic() {
		return routesArePublic;
	}

	public void setRoutesArePublic(boolean routesArePublic) {
		this.routesArePublic = routesArePublic;
	}

	public boolean isEmailFriendRequest() {
		return emailFriendRequest;
	}

	public void setEmailFriendRequest(boolean emailFriendRequest) {
		this.emailFriendRequest = emailFriendRequest;
	}

	public boolean isEmailFriendActivity() {
		return emailFriendActivity;
	}

	public void setEmailFriendActivity(boolean emailFriendActivity) {
		this.emailFriendActivity = emailFriendActivity;
	}

	public boolean isEmailNewsletter() {
		return emailNewsletter;
	}

	public void setEmailNewsletter(boolean emailNewsletter) {
		this.emailNewsletter = emailNewsletter;
	}

	public String getGCMRegistrationId() {
		return GCMRegistrationId;
	}

	public void setGCMRegistrationId(String GCMRegistrationId) {
		this.GCMRegistrationId = GCMRegistrationId;
	}

}
