/*
 * Models a link to another user, with a type and a status string that is compared against the four
 * RELATION_STATUS_TYPE values. The related User is held as an object. getUserId and setUserId
 * translate between that object and an id, and setUserId does so by asking UserManager. Equality
 * rests only on relationId, while isExactTheSame also compares the status, so callers can spot a
 * known relation whose status changed.
 */
package de.ixbenia.model.user;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.Ignore;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.model.manager.UserManager;

public class Relation {

	public static String TABLE = "relation";

	public static String KEY_ID = "id";
	public static String KEY_RELATION_ID = "relationId";
	public static String KEY_USER_ID = "userId";
	public static String KEY_TYPE = "type";
	public static String KEY_STATUS_TYPE = "statusType";

	@Ignore
	public static final String RELATION_STATUS_TYPE_REQUESTED = "Requested";

	@Ignore
	public static final String RELATION_STATUS_TYPE_RECEIVED = "Received";

	@Ignore
	public static final String RELATION_STATUS_TYPE_ACCEPTED = "Accepted";

	@Ignore
	public static final String RELATION_STATUS_TYPE_DECLINED = "Declined";

	@Ignore
	public static final int RELATION_TYPE_SYSTEM = 1;

	@Ignore
	public static final int RELATION_TYPE_EXPERT = 2;

	@Ignore
	public static final int RELATION_TYPE_FRIEND = 3;

	@PrimaryKey(autoIncrement = true)
	private int id;

	@Identifier
	@JSONElement(key ="id")
	private int relationId;

	@JSONElement(key = "type")
	private String type;

	@JSONElement(key = "status_type")
	private String statusType;

	/**
	 * This field has no annotation. setUserId fills it through UserManager, and getUserId reads
	 * its id back.
	 */
	private User user;

	public int getDBId() {
		return this.id;
	}

	public void setDBId(int id) {
		this.id = id;
	}

	public User getUser() {
		return this.user;
	}

	public void setUser(final User u) {
		this.user = u;
	}

	/**
	 * Returns -1 when no user is attached, for example before any setter ran or after
	 * setUser(null).
	 */
	public int getUserId() {
		if (this.user != null) {
			return this.user.getId();
		}

		return -1;
	}

	public void setUserId(final int userId) {
		this.user = UserManager.findById(userId);
	}

	public int getId() {
		return this.relationId;
	}

	public void setId(int id) {
		this.relationId = id;
	}

	/**
	 * These four checks call equals on statusType, so the status must be set first; a null status
	 * throws NullPointerException. The comparison is case-sensitive against the constants.
	 */
	public boolean isRequested() {
		return this.statusType.equals(Relation.RELATION_STATUS_TYPE_REQUESTED);
	}

	public boolean isReceived() {
		return this.statusType.equals(Relation.RELATION_STATUS_TYPE_RECEIVED);
	}

	public boolean isAccepted() {
		return this.statusType.equals(Relation.RELATION_STATUS_TYPE_ACCEPTED);
	}

	public boolean isDeclined() {
		return this.statusType.equals(Relation.RELATION_STATUS_TYPE_DECLINED);
	}

	public String getStatusType() {
		return this.statusType;
	}

	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}

	/**
	 * Same relation id?
	 */
	@Override public boolean equals(final Object o) {
		if (o instanceof Relation) {
			return (this.relationId == ((Relation)o).relationId);
		}

		return false;
	}

	/**
	 * Same relation id?
	 */
	public boolean equals(final Relation other) {
		// This overload is chosen over equals(Object) whenever the argument's static type is
		// Relation. A null argument throws NullPointerException here instead of returning false.
		return (this.relationId == other.relationId);
	}

	/**
	 * Same relation id and same status type?
	 */
	public boolean isExactTheSame(final Relation other) {
		// equals(other) binds to the Relation overload, so other must be non-null. this.statusType
		// must also be non-null.
		return equals(other) && this.statusType.equals(other.statusType);
	}

}
