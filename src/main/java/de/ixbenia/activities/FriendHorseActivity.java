/*
 * Looks up a horse by the id in the launching intent and lays it out as a list built in code.
 * onCreate closes the screen when the lookup fails. Otherwise createHeader supplies a
 * non-selectable header row, and addRow collects label/value maps that a SimpleAdapter binds to
 * the platform's two-line list item. The header also resolves the horse's owner through
 * UserManager, and tapping the owner's picture calls showUserProfileOverlay.
 */
package de.ixbenia.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.model.Horse;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a friend's horse, given by its id in the extra "HorseId", read only: a header with the
 * horse and its owner, then one row per known detail.
 */
public class FriendHorseActivity extends BaseFragmentActivity {

    private static final String TAG = "FriendHorseActivity";
    private static final String KEY_LABEL = "label";
    private static final String KEY_VALUE = "value";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 stands for a missing extra; it reaches the lookup like any other id and is caught by
        // the null check below.
        int horseId = getIntent().getIntExtra("HorseId", -1);
        Horse horse = HorseManager.getFriendsHorseById(horseId);
        if (horse == null) {
            Log.w(TAG, "No friend's horse with id " + horseId);
            finish();
            return;
        }
        setTitle(horse.getName());

        ListView listView = new ListView(this);
        // The header is passed as not selectable, so list item taps and focus skip it.
        listView.addHeaderView(createHeader(horse), null, false);

        // Candidates are tried in this order; with, say, race and weight empty, addRow drops those
        // two and four rows remain.
        List<Map<String, String>> rows = new ArrayList<>();
        addRow(rows, R.string.age, horse.getAge());
        addRow(rows, R.string.gender, horse.getGenderTypeAsString(this));
        addRow(rows, R.string.horse_type, horse.getHorseTypeAsString(this));
        addRow(rows, R.string.race, horse.getRace());
        addRow(rows, R.string.horse_height, horse.getHeightAsString());
        addRow(rows, R.string.horse_weight, horse.getWeightAsString());
        // Each row map's label key fills text1 and its value key fills text2.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{KEY_LABEL, KEY_VALUE}, new int[]{android.R.id.text1, android.R.id.text2}));
        setContentView(listView);
    }

    /**
     * The horse row of the stable list, with the horse image and name and the owner.
     */
    private View createHeader(Horse horse) {
        // Inflated with no parent view, so the layout root's own layout parameters are not
        // applied.
        View header = LayoutInflater.from(this).inflate(R.layout.horse_list_entry, null);
        // The picture is loaded only when both the image and its small version exist; otherwise
        // the image view is left as inflated.
        if (horse.getImage() != null && horse.getImage().getImageSmall() != null) {
            ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(horse.getImage(), true),
                    (ImageView) header.findViewById(R.id.horse_image));
        }
        ((TextView) header.findViewById(R.id.horse_name)).setText(horse.getName());
        ((TextView) header.findViewById(R.id.horse_owner)).setText(horse.getGenderTypeAsString(this));

        // Without an owner or a profile, the user name and picture views keep what the layout
        // holds.
        final User owner = UserManager.findById(horse.getUserId());
        if (owner != null && owner.getProfile() != null) {
            ((TextView) header.findViewById(R.id.user_name)).setText(
                    owner.getProfile().getFirstName() + " " + owner.getProfile().getLastName());
            if (owner.getProfile().getProfileImage() != null && owner.getProfile().getProfileImage().getImageSmall() != null) {
                ImageView userImage = header.findViewById(R.id.user_image);
                ImageLoader.getInstance().displayImage(
                        FileUtils.generateSmallImageFileName(owner.getProfile().getProfileImage(), true), userImage);
                // Only a shown owner picture is made clickable.
                userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUserProfileOverlay(owner);
                    }
                });
            }
        }
        return header;
    }

    /**
     * Details the owner left empty get no row.
     */
    private void addRow(List<Map<String, String>> rows, int labelRes, String value) {
        // Empty strings count as missing, the same as null.
        if (value == null || value.length() == 0) {
            return;
        }
        Map<String, String> row = new HashMap<>();
        row.put(KEY_LABEL, getString(labelRes));
        row.put(KEY_VALUE, value);
        rows.add(row);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
