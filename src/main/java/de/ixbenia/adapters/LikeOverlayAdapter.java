package de.ixbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.timeline.TimelineLikeObject;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;

import java.util.List;

/**
 * Grid adapter for the likes of a timeline entry: each cell shows the liker's profile image with
 * the smiley of the chosen like value.
 */
public class LikeOverlayAdapter extends ArrayAdapter<TimelineLikeObject> {

    /**
     * Indexed by the like value, 0 to 5.
     */
    private static final int[] LIKE_SMILEYS = {
            R.drawable.like_0,
            R.drawable.like_1,
            R.drawable.like_2,
            R.drawable.like_3,
            R.drawable.like_4,
            R.drawable.like_5
    };

    private final int mResource;

    public LikeOverlayAdapter(Context context, int resource, List<TimelineLikeObject> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }

        TimelineLikeObject like = getItem(position);

        ImageView likeImage = (ImageView) convertView.findViewById(R.id.like_image);
        int value = like.getLikeValue();
        // Values outside 0 to 5 are clamped, for example -1 shows like_0 and 9 shows like_5.
        likeImage.setImageResource(LIKE_SMILEYS[Math.max(0, Math.min(value, LIKE_SMILEYS.length - 1))]);

        // The placeholder stays when the liker is unknown or has no picture, so a recycled cell
        // does not show someone else.
        ImageView userImage = (ImageView) convertView.findViewById(R.id.user_image);
        // A load still running for the cell's previous liker would otherwise finish later and
        // replace this cell's image.
        ImageLoader.getInstance().cancelDisplayTask(userImage);
        userImage.setImageResource(R.drawable.photo_dummy);
        // Only likers UserManager already knows get a picture.
        User user = UserManager.findById(like.getUserId());
        if (user != null) {
            Profile profile = user.getProfile();
            if (profile != null && profile.getProfileImage() != null && profile.getProfileImage().getImageSmall() != null) {
                // Loaded only when a small image exists, using the small image's file name.
                ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(profile.getProfileImage(), true), userImage);
            }
        }

        return convertView;
    }
}
