/*
 * Holds one offer. The fields annotated with JSONElement map to JSON keys, while user,
 * imageFileName, image and createdAsDate are filled only through setters. The creation time is
 * kept as a "yyyy-MM-dd HH:mm:ss" string in GMT. getCreatedAsDate parses that string once and
 * caches the resulting Date. The two formatted getters build display strings from that Date.
 * getTypeAsString turns the numeric type into a localized label.
 */
package de.ixbenia.model.offers;

import android.content.res.Resources;

import de.ixbenia.R;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.model.Image;
import de.ixbenia.model.user.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Offer {
	/**
	 * Values of type; getTypeAsString maps each one to a string resource and any other value,
	 * including the default -1, to an empty string.
	 */
	public static final int TYPE_OFFER = 1;
	public static final int TYPE_LOOK_FOR = 2;
	
	/**
	 * Defaults to -1 until it is set from JSON or through setId.
	 */
	@JSONElement(key = "id")
	private int offerId = -1;
	@JSONElement(key = "uuid")
	private String uuid = null;
	@JSONElement(key = "title")
	private String title;
	@JSONElement(key = "description")
	private String description;
	@JSONElement(key = "price")
	private String price;
	@JSONElement(key = "type")
	private int type = -1;
	@JSONElement(key = "phone")
	private String phone;
	@JSONElement(key = "email")
	private String email;
	@JSONElement(key = "plz")
	private String plz;
	@JSONElement(key = "created")
	private String created;
	private User user;
	private String imageFileName;
	private Image image;
	/**
	 * Parsed form of created, filled on the first getCreatedAsDate call and reused afterwards.
	 */
	private Date createdAsDate = null;
	
	public int getId() {
		return offerId;
	}

	public void setId(int offerId) {
		this.offerId = offerId;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getTypeAsString(Resources resources) {
		switch (type) {
			case Offer.TYPE_LOOK_FOR:
				return resources.getString(R.string.offer_type_look_for);
			case Offer.TYPE_OFFER:
				return resources.getString(R.string.offer_type_offer);
			default:
				return "";
		}
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPlz() {
		return plz;
	}

	public void setPlz(String plz) {
		this.plz = plz;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}
	
	/**
	 * Formats in GMT so the string matches the zone getCreatedAsDate parses with; a Date at 14:30
	 * UTC gives a time part of "14:30:00" whatever the device zone is.
	 */
	public void setCreated(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.created = format.format(date);
	}
	
	public Date getCreatedAsDate() {
		if (this.createdAsDate == null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try{
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				// A string that does not match the pattern falls back to the current time, and
				// that fallback is cached as well.
				this.createdAsDate = format.parse(this.created);
			} catch (ParseException exception) {
				this.createdAsDate = new Date();
			}
		}
		
		return this.createdAsDate;
	}
	
	public String getFormatedCreatedDate() {
		// No zone is set on this formatter, so the GMT instant is shown in the default time zone;
		// EE gives the abbreviated weekday in the default locale.
		return new SimpleDateFormat("EE, dd.MM.yy, HH:mm").format(getCreatedAsDate());
	}
	
	public String getFormatedCreatedDateSimple() {
		return new SimpleDateFormat("EE, dd.MM.yy").format(getCreatedAsDate());
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public String getUserAsString(){
		// Returns an empty string when either the user or the user's profile is missing.
		if (this.user != null) {
            if (this.user.getProfile() != null) {
                return this.user.getProfile().getDisplayName();
            }
        }
        return "";
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}
}
