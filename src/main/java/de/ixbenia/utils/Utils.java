/*
 * Groups stateless helpers: SHA-1 hex hashing, date formatting and shifting of wall-clock fields
 * to GMT, and elapsed-time wording from string resources. It also formats distance, speed, pace
 * and duration text, interpolates angles, shows single-choice dialogs that report through
 * SelectionPickerCallback, hands out view ids and exports a Route as GPX. now and get2012 pass
 * through dateInGMT, and timeBetween repeats that shift on its start date before choosing a unit
 * from the *Between helpers. The atomic id counter is the only shared state.
 */
package de.ixbenia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.widget.ListView;

import de.ixbenia.model.Location;
import de.ixbenia.model.route.Route;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Emits two lowercase hex digits per byte, high nibble first, because the do-while runs
     * exactly twice (two_halfs is tested as 0, then 1). The & 0x0F masks undo sign extension: byte
     * 0xA3 yields 10, written as 'a', and then 3, giving "a3".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Returns 40 lowercase hex characters, since the 20-byte digest goes through convertToHex.
     * Both branches encode the text as UTF-8. The version check only chooses the StandardCharsets
     * constant over the charset-name overload, which is the one that can throw
     * UnsupportedEncodingException.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            md.update(text.getBytes(StandardCharsets.UTF_8), 0, text.length());
        } else {
            md.update(text.getBytes("UTF-8"), 0, text.length());
        }
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
    public static Date now() {
        Date aDate = new Date();
        return dateInGMT(aDate);
    }

    /**
     * Calendar.set(year, month, day) takes a zero-based month, so 0 is January, and it keeps the
     * current time of day from getInstance. The result is then shifted by dateInGMT.
     */
    public static Date get2012() {
        Calendar cal = Calendar.getInstance();
        cal.set(2012, 0, 1);
        return dateInGMT(cal.getTime());
    }
    /**
     * A null argument formats the current time instead, in the default time zone. An empty string
     * is returned only after a formatting exception has been logged.
     */
    public static String dateToString(final Date aDate) {
        try {
            SimpleDateFormat DateFor = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date myDate = new Date();
            if (aDate != null)
                return DateFor.format(aDate);
            return DateFor.format(myDate);
        } catch (Exception localException) {
            Log.e(TAG, localException.toString());
        }
        return "";
    }

    public static String dateToFormatString(final Date aDate) {
        try {
            SimpleDateFormat DateFor = new SimpleDateFormat("dd.MM.yyyy");
            Date myDate = new Date();
            if (aDate != null)
                return DateFor.format(aDate);
            return DateFor.format(myDate);
        } catch (Exception localException) {
            Log.e(TAG, localException.toString());
        }
        return "";
    }

    /**
     * Formats the instant as GMT text and parses that text back in the default zone, so the
     * result's local fields equal the GMT fields. The instant moves by the zone offset: two hours
     * ahead of GMT, 14:00 local becomes "12:00:00", which parses as 12:00 local. Milliseconds are
     * dropped, and a parse failure returns null.
     */
    public static Date dateInGMT(final Date aDate) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = mSimpleDateFormat.format(aDate);

        SimpleDateFormat formatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return formatUtc.parse(dateString);
        } catch (ParseException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }


    public static String generateUUID()  {
        return UUID.randomUUID().toString();
    }

    /**
     * Each of these helpers truncates both timestamps to whole seconds, subtracts start from end
     * and divides with integer division toward zero. The result is negative when end is earlier.
     * Ninety minutes apart gives 90 here and 1 from hoursBetween.
     */
    public static long minutesBetween(Date startDate, Date endDate) {
        long different = endDate.getTime() / 1000 - startDate.getTime() / 1000;
        return different / 60;
    }

    public static long hoursBetween(Date startDate, Date endDate) {
        long different = endDate.getTime() / 1000 - startDate.getTime() / 1000;
        return different / 3600;
    }

    public static long daysBetween(Date startDate, Date endDate) {
        long different = endDate.getTime() / 1000 - startDate.getTime() / 1000;
        return different / 86400;
    }

    /**
     * A month is a fixed 30 days, so 59 days count as 1 month and 60 days as 2.
     */
    public static long monthsBetween(Date startDate, Date endDate) {
        long different = endDate.getTime() / 1000 - startDate.getTime() / 1000;
        return different / (30 * 86400);
    }

    /**
     * A year is a fixed 365 days with no leap days, so 729 days count as 1 year and 730 as 2.
     */
    public static long yearsBetween(Date startDate, Date endDate) {
        long different = endDate.getTime() / 1000 - startDate.getTime() / 1000;
        return different / (365 * 86400);
    }

    /**
     * Tries the units from largest to smallest and returns the first whose truncated count is
     * nonzero, formatting that resource string with the count as an int. With 50 hours between the
     * dates, years and months are 0 and days is 2, so days_ago is used. If the shift fails, the
     * unshifted start is used.
     */
    public static String timeBetween(Resources resources, Date startDate, Date endDate) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = mSimpleDateFormat.format(startDate);

        SimpleDateFormat formatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            startDate = formatUtc.parse(dateString);
        } catch (ParseException ex) {
            Log.e(TAG, ex.toString());
        }

        // startDate has been shifted to GMT fields like dateInGMT; endDate is passed first so a
        // start later than the end (now, then) gives a positive count.
        long years = yearsBetween(endDate, startDate);
        if (years != 0)
			return MessageFormat.format(resources.getString(de.ixbenia.R.string.years_ago), (int)years);

        long months = monthsBetween(endDate, startDate);
        if (months != 0)
			return MessageFormat.format(resources.getString(de.ixbenia.R.string.months_ago), (int)months);

        long days = daysBetween(endDate, startDate);
        if (days != 0)
			return MessageFormat.format(resources.getString(de.ixbenia.R.string.days_ago), (int)days);

        long hours = hoursBetween(endDate, startDate);
        if (hours != 0)
			return MessageFormat.format(resources.getString(de.ixbenia.R.string.hours_ago), (int)hours);

        // This line is reached only when every larger unit truncated to zero, so a gap under a
        // minute is reported with a count of 0.
        long minutes = minutesBetween(endDate, startDate);
        return MessageFormat.format(resources.getString(de.ixbenia.R.string.minutes_ago), (int)minutes);
    }

    /**
     * The calendar switches to GMT before the add, so the years are added on GMT fields. A
     * negative count subtracts years.
     */
    public static Date addYearsToDate(Date date, int year) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.add(Calendar.YEAR, year);
        return cal.getTime();
    }

	/**
	 * Speed in m/s times 3.6 gives km/h, and 3600 divided by that gives the truncated seconds per
	 * km. For 2.5 m/s that is 9 km/h and 400 s, shown as 06'40". Whole hours are removed, so 3700
	 * s shows as 01'40". Speeds of zero or below keep the 0'00" default.
	 */
	public static String getPace(float speedMeterPerSeconds) {
		String pace = "0'00\"";
		if (speedMeterPerSeconds > 0) {
			double distanceInKm = (double)speedMeterPerSeconds * 3.6;
			int time = (int)(3600 / distanceInKm); // 3600 because in one hour!
			int minutes = time / 60;
			int hours = minutes / 60;
			int seconds = time - minutes * 60;
			minutes = minutes - hours * 60;
			pace = String.format("%02d'%02d\"", minutes, seconds);
		}
		return pace;
	}

    /**
     * Takes meters and uses the same thresholds with and without the unit. Above 100 km it shows
     * whole km, strictly between -1000 and 1000 it shows whole m, and otherwise km with two
     * decimals: 150000 gives "150 km", 999 gives "999 m" and 1234.5 gives "1.23 km". The decimal
     * separator follows the default locale.
     */
    public static String getFormattedDistance(float distance, boolean showUnit) {
		if (showUnit) {
            if (distance > 100*1000) {
                return String.format("%.0f km", distance / 1000);
            } else if (distance < 1000 && distance > -1000) {
                return String.format("%.0f m", distance);
            }
            return String.format("%.2f km", distance / 1000);
        } else {
			if (distance > 100*1000) {
                return String.format("%.0f", distance / 1000);
            } else if (distance < 1000 && distance > -1000) {
                return String.format("%.0f", distance);
            }
            return String.format("%.2f", distance / 1000);
        }
    }

	/**
	 * 3725 seconds gives 62 minutes and 1 hour, so leftMinutes is 2 and leftSeconds is 5, shown as
	 * "01:02:05". 125 seconds has no hour and gives "02:05".
	 */
	public static String traveledTime(int seconds) {
		int minutes = seconds / 60;
		int hours = minutes / 60;
		int leftSeconds = seconds - minutes * 60;
		int leftMinutes = minutes - hours * 60;
		if (hours == 0) {
			return String.format("%02d:%02d", leftMinutes, leftSeconds);
		} else {
			return String.format("%02d:%02d:%02d", hours, leftMinutes, leftSeconds);
		}
	}

	/**
	 * Truncates secs to an int and drops leftover seconds; minutes is the minute within the hour.
	 * For 5400 s, largeUnit gives "01:30 h" and otherwise "01 h 30 min". Under an hour only "30
	 * min"-style text is shown. The unitless branch prints the same numbers without the unit text.
	 */
	public static String getFormattedTime(float secs, boolean largeUnit, boolean showUnit) {
		int s = (int) secs;
		int minutes = (s / 60) % 60;
		int hours = s / 3600;

		if (showUnit) {
			if (largeUnit) {
				return String.format("%02d:%02d h", hours, minutes);
			} else {
				if (hours > 0) {
					return String.format("%02d h %02d min", hours, minutes);
				} else {
					return String.format("%02d min", minutes);
				}
			}
		} else {
			if (largeUnit) {
				return String.format("%02d:%02d", hours, minutes);
			} else {
				if (hours > 0) {
					return String.format("%02d %02d", hours, minutes);
				} else {
					return String.format("%02d", minutes);
				}
			}
		}
	}

    /**
     * Any result outside (0, 250] km/h, zero and negatives included, prints as "0". For 10 m/s the
     * output is "36.0".
     */
    public static String currentSpeedInKmh(float speedMeterPerSeconds) {
        float kmh = speedMeterPerSeconds * 3.6f;
        if (kmh > 0 && kmh <= 250.0f) {
            return String.format("%.1f", kmh);
        }
        return String.format("0");
    }

    /**
     * When the two ends are more than 180 degrees apart, 360 is added to the lower end so the
     * interpolation takes the shorter arc. From 350 to 10 the diff is -340, so toDegree becomes
     * 370. Progress 0.75 gives 365, which % 360 maps to 5, while 0.5 gives 360, which the range
     * check keeps.
     */
    public static float lerpDegree(float fromDegree, float toDegree, float progress) {
        float result;
        float diff = toDegree - fromDegree;

        if(Math.abs(diff) > 180) {
            if(diff > 0) {
                fromDegree += 360;
            } else {
                toDegree += 360;
            }
        }

        result = (fromDegree + (toDegree - fromDegree) * progress);
        result = (result >= 0  && result <= 360) ? result : result % 360;
        return result;
    }

    /**
     * items is an array resource id and selectedItems is the index checked at first. A tap passes
     * its index and the tapped item cast to String to the callback, then closes the dialog.
     */
    public static void showSelectionDialog(Context context, String title, int items, int selectedItems, final SelectionPickerCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, selectedItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				ListView lw = ((AlertDialog) dialog).getListView();

				callback.onSelected(item, (String) lw.getItemAtPosition(item));
				dialog.dismiss();
			}
		});
		builder.show();
	}
    /**
     * Same flow as the resource overload, except the list is copied into a CharSequence array for
     * the builder.
     */
    public static void showSelectionDialog(Context context, String title, List<String> items, int selectedItems, final SelectionPickerCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), selectedItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ListView lw = ((AlertDialog) dialog).getListView();

                callback.onSelected(item, (String) lw.getItemAtPosition(item));
                dialog.dismiss();
            }
        });
        builder.show();
    }
    public interface SelectionPickerCallback {
        void onSelected(int idx, String selectedItem);
    }



	/**
	 * Holds the next id to hand out, starting at 1. It is shared by every caller.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Generate a value suitable for use in {@link View#setId(int)}.
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		// If another thread changes the counter between get and compareAndSet, the loop retries,
		// so two threads never return the same read value. After 0x00FFFFFF is handed out the
		// counter wraps to 1.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * The (int) cast binds before the division, so leftSeconds is narrowed first. 3725 gives {1,
	 * 2, 5}, and hours are not capped at 24.
	 */
	public static int[] splitToComponentTimes(long leftSeconds) {
		int hours = (int) leftSeconds / 3600;
		int remainder = (int) leftSeconds - hours * 3600;
		int mins = remainder / 60;
		remainder = remainder - mins * 60;
		int secs = remainder;

		return new int[] {hours, mins, secs};
	}

	/**
	 * Fractional meters are truncated first, so 2345.7 gives {2, 345}. Since division truncates
	 * toward zero, -1500 gives {-1, -500}.
	 */
	public static int[] splitToComponentDistance(float meters) {
		int km = (int)meters / 1000;
		int m = ((int)meters) - (km * 1000);

		return new int[] {km, m};
	}


	/**
	 * Spaces, colons and ampersands become underscores and commas are removed, while other
	 * characters stay. "Ride 1: A, B & C" becomes "Ride_1__A_B___C".
	 */
	public static String toCleanFileName(final String fileName) {
		return fileName.replace(" ", "_")
				.replace(":", "_")
				.replace(",", "")
				.replace("&", "_");
	}

	/**
	 * From API 24 the configuration holds a locale list, and its first entry is used.
	 */
	public static Locale getCurrentLocale(Context aContext) {
		Configuration configuration = aContext.getResources().getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return configuration.getLocales().get(0);
		} else {
			return configuration.locale;
		}
	}


	/**
	 * Builds a GPX 1.1 DOM and writes it to filePath with a default Transformer. The metadata gets
	 * the title, a desc only when it is non-null, the creation time, and bounds only when a
	 * bounding box exists. All locations go in list order into one trk with one trkseg. On a
	 * parser or transformer error the stack trace is printed and null is returned.
	 */
	public static File routeToGPX(Route route, String filePath) {
		Document doc;
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("gpx");
			Attr attrVersion = doc.createAttribute("version");
			attrVersion.setValue("1.1");
			Attr attrCreator = doc.createAttribute("creator");
			attrCreator.setValue("IxbeNia");
			rootElement.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
			rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			rootElement.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
			rootElement.setAttributeNode(attrVersion);
			rootElement.setAttributeNode(attrCreator);


			Element metadata = doc.createElement("metadata");

			Element name = doc.createElement("name");
			name.appendChild(doc.createTextNode(route.getTitle()));
			metadata.appendChild(name);

			if (route.getDescription() != null) {
				Element desc = doc.createElement("desc");
				desc.appendChild(doc.createTextNode(route.getDescription()));
				metadata.appendChild(desc);
			}

			Element time = doc.createElement("time");
			// Unlike the track point times below, this time uses the default time zone and has no
			// zone suffix.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
			time.appendChild(doc.createTextNode(sdf.format(route.getCreatedAsDate())));
			metadata.appendChild(time);

			if (route.getBoundingBox() != null) {
				Element bounds = doc.createElement("bounds");
				Attr attrMinLat = doc.createAttribute("minlat");
				attrMinLat.setValue("" + route.getBoundingBox().getLatSouth());
				Attr attrMaxLat = doc.createAttribute("maxlat");
				attrMaxLat.setValue("" + route.getBoundingBox().getLatNorth());
				Attr attrMinLon = doc.createAttribute("minlon");
				attrMinLon.setValue("" + route.getBoundingBox().getLonWest());
				Attr attrMaxLon = doc.createAttribute("maxlon");
				attrMaxLon.setValue("" + route.getBoundingBox().getLonEast());

				bounds.setAttributeNode(attrMinLat);
				bounds.setAttributeNode(attrMaxLat);
				bounds.setAttributeNode(attrMinLon);
				bounds.setAttributeNode(attrMaxLon);
				metadata.appendChild(bounds);
			}


			rootElement.appendChild(metadata);


			List<Location> locations = route.getLocations();
			// minlat holds the trk element and minlon the single trkseg that receives every point;
			// an empty location list leaves it empty.
			Element minlat = doc.createElement("trk");
			Element minlon = doc.createElement("trkseg");
			for (Location l : locations) {

				Element trkpt = doc.createElement("trkpt");
				Attr attrLat = doc.createAttribute("lat");
				attrLat.setValue("" + l.getLatitude());
				Attr attrLon = doc.createAttribute("lon");
				attrLon.setValue("" + l.getLongitude());

				trkpt.setAttributeNode(attrLat);
				trkpt.setAttributeNode(attrLon);

				Element ele = doc.createElement("ele");
				ele.appendChild(doc.createTextNode("" + l.getAltitude()));
				trkpt.appendChild(ele);

				Element t = doc.createElement("time");
				// Each point's time is rendered in UTC with a literal Z suffix.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				t.appendChild(doc.createTextNode(format.format(l.getTimestamp())));
				trkpt.appendChild(t);

				minlon.appendChild(trkpt);
			}
			minlat.appendChild(minlon);
			rootElement.appendChild(minlat);

			doc.appendChild(rootElement);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(doc);
			File file = new File(filePath);
			StreamResult result = new StreamResult(file);
			transformer.transform(source, result);

			return file;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();

		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns "m" below 1000 and "km" from 1000 up; negative values count as below.
	 */
	public static String getDistanceUnit(float meters) {
		return meters < 1000? "m" :  "km";
	}

	/**
	 * Below 3600 seconds this gives "m", matching getFormattedTime without largeUnit, which prints
	 * only minutes while hours is zero.
	 */
	public static String getDurationUnit(float seconds) {
		return seconds < 3600? "m" :  "h";
	}
}
