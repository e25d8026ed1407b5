/*
 * Collects email addresses from the contacts provider's email rows, either for one contact or for
 * all of them. Both methods step through getCount() rows starting at the first row. They keep each
 * non-null, non-empty DATA value in row order, duplicates included, and close the cursor before
 * returning.
 */
package de.ixbenia.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.ArrayList;
import java.util.List;

public class QueryEmailsForContact {

    /**
     * contactId is bound to the ? placeholder as a selection argument rather than concatenated
     * into the where clause.
     */
    public static List<String> query(Context c, String contactId) {
        List<String> emails = new ArrayList<>();

        ContentResolver cr = c.getContentResolver();
        Uri URI = Email.CONTENT_URI;
        String CONTACT_ID = Email.CONTACT_ID;
        String DATA = Email.DATA;
        Cursor emailCur = cr.query(URI,
                null,
                CONTACT_ID + "=?",
                new String[]{contactId}, null);
        emailCur.moveToFirst();
        String email;
        for (int i = 0; i < emailCur.getCount(); i++) {
            email = emailCur.getString(emailCur.getColumnIndex(DATA));
            if (email != null && email.length() > 0)
                emails.add(email);

            emailCur.moveToNext();
        }
        emailCur.close();

        return emails;
    }

    public static List<String> queryAll(Context c) {
        List<String> emails = new ArrayList<>();

        ContentResolver cr = c.getContentResolver();
        Uri URI = Email.CONTENT_URI;
        String DATA = Email.DATA;
        // There is no selection, so rows of every contact are returned, and an address stored
        // under two contacts appears twice.
        Cursor emailCur = cr.query(URI, null, null, null, null);
        emailCur.moveToFirst();
        String email;
        for (int i = 0; i < emailCur.getCount(); i++) {
            email = emailCur.getString(emailCur.getColumnIndex(DATA));
            if (email != null && email.length() > 0)
                emails.add(email);
            emailCur.moveToNext();
        }
        emailCur.close();

        return emails;
    }
}
