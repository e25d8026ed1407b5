/*
 * Fills an object's fields from a JSONObject by reflection, using each JSONElement annotation's
 * key() as the JSON key. Only non-static fields declared on the runtime class are considered;
 * inherited fields are not. Keys that are missing or JSON null leave the field unchanged. Only
 * primitives, String and Date are converted. newInstanceFromJSONObject builds the object through
 * its no-arg constructor and then delegates here, and any uncaught exception makes either method
 * return null.
 */
package de.ixbenia.utils;

import android.content.Context;

import de.ixbenia.annotations.JSONElement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Empty constructor must exist in all classes used
 * for <code>JSONMapper</code>
 */
public class JSONMapper {

    private static final String TAG = "JSONMapper";
    private static final boolean D = false;

    public static <T> T populateObjectFromJSONObject(T classInstance, JSONObject json) {

        try {
            // getDeclaredFields skips superclass fields, so annotated fields in a parent class are
            // never filled.
            Field[] fields = classInstance.getClass().getDeclaredFields();
            for (final Field field : fields) {
                if (field.isAnnotationPresent(JSONElement.class)
                        && !Modifier.isStatic(field.getModifiers())) {

                    final String annotationKey =
                            field.getAnnotation(JSONElement.class).key();
                    if (!json.has(annotationKey) || json.isNull(annotationKey)) { // DISCARD NULL VALUES
                        continue;
                    }

                    // Private fields are opened for the write and closed again below; an exception
                    // in between returns null before the reset runs.
                    boolean isAccessible = field.isAccessible();
                    if (!isAccessible) {
                        field.setAccessible(true);
                    }

                    // Field types other than primitives, String and Date fall through untouched,
                    // for example Integer or nested objects.
                    final Class<?> fieldType = field.getType();

                    // Singles
                    if (fieldType.isPrimitive() || fieldType == String.class || fieldType == Date.class) {
                        if (!json.isNull(annotationKey)) {
                            if (fieldType == int.class) {
                                try {
                                    // org.json coerces numeric strings, so "42" sets 42; a value
                                    // that cannot be converted leaves the field's current value.
                                    field.setInt(classInstance, json.getInt(annotationKey));
                                } catch (JSONException ex) {
                                }
                            } else if (fieldType == double.class) {
                                try {
                                    field.setDouble(classInstance, json.getDouble(annotationKey));
                                } catch (JSONException ex) {
                                }
                            } else if (fieldType == boolean.class) {
                                // getBoolean accepts true/false; otherwise the value is parsed as
                                // an integer and only 1 counts as true ("0" and "2" are false). A
                                // non-numeric string throws NumberFormatException, which ends the
                                // whole method with null.
                                boolean isOK = false;
                                try {
                                    isOK = json.getBoolean(annotationKey);
                                } catch (JSONException ex) {
                                    isOK = (Integer.parseInt(json.getString(annotationKey)) == 1);
                                }
                                field.setBoolean(classInstance, isOK);
                            } else if (fieldType == long.class) {
                                try {
                                    field.setLong(classInstance, json.getLong(annotationKey));
                                } catch (JSONException ex) {
                                }
                            } else if (fieldType == String.class) {
                                try {
                                    field.set(classInstance, json.getString(annotationKey));
                                } catch (JSONException ex) {
                                }
                            } else if (fieldType == float.class) {
                                final String sourceString = json.getString(annotationKey);
                                // An unparsable string gives 0f rather than keeping the old value,
                                // so "abc" sets 0.0 and "1.5" sets 1.5.
                                float value = 0f;
                                try {
                                    value = Float.parseFloat(json.getString(annotationKey));
                                } catch (NumberFormatException ex) {
                                }
                                field.setFloat(classInstance, value);
                            } else if (fieldType == Date.class) {
                                try {
                                    final String sourceDateString = json.getString(annotationKey);
                                    // Parsed in the device's default time zone; text not in this
                                    // layout is ignored and the field is left as it was.
                                    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    field.set(classInstance, format.parse(sourceDateString));
                                } catch (Exception ex) {
                                }
                            } else if (fieldType == byte.class) {

                            } else if (fieldType == char.class) {

                            } else if (fieldType == short.class) {

                            }
                        }
                    }

                    if (!isAccessible) {
                        field.setAccessible(false);
                    }
                } else {
                    final Class<?> fieldType = field.getType();
                    if (!Modifier.isStatic(field.getModifiers())) {
                        if (fieldType.isPrimitive()
                                || fieldType == String.class) {
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Fields already assigned before the failure stay set on the instance, but the caller
            // only receives null.
            return null;
        }
        return classInstance;
    }

    public static <T> T newInstanceFromJSONObject(
            final Class<T> clazz, final JSONObject json, final Context context) {

        T object = null;
        try {
            // Requires an accessible no-arg constructor; otherwise newInstance throws and null is
            // returned.
            object = clazz.newInstance();
            object = populateObjectFromJSONObject(object, json);
        } catch (Exception e) {
            return null;
        }

        return object;
    }
}
