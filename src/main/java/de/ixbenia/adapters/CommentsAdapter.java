/*
 * Supplies the rows of a timeline comment list. Each row is inflated once and then reused. On
 * every bind, the comment's author is looked up by user id through UserManager, and the row shows
 * the author's full name, premium badge and small avatar next to the comment's relative time and
 * text. Tapping the avatar opens the author's profile overlay, but only when the adapter's context
 * is a TimelineActivity.
 */
package de.ixbenia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.timeline.TimelineCommentObject;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;

import java.util.List;

public class CommentsAdapter extends ArrayAdapter<TimelineCommentObject> {

	public CommentsAdapter(Context context, int resource, List<TimelineCommentObject> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		// A recycled row keeps its previous image and listener, so every field below is set again
		// on each bind, not only after inflation.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.timeline_comments_item, null);
		}

		TimelineCommentObject timelineObject = getItem(pos);
		final User user = UserManager.findById(timelineObject.getUserId());
		final Profile profile = user.getProfile();

		TextView userNameLabel = (TextView) v.findViewById(R.id.user_name_label);
		TextView timeWhen = (TextView) v.findViewById(R.id.time_when);
		TextView userText = (TextView) v.findViewById(R.id.timeline_text);
		ImageView userImage = (ImageView) v.findViewById(R.id.user_image);
        ImageView commentPremiumIcon = (ImageView) v.findViewById(R.id.comment_premium_icon);

        // Only a premium status of exactly 1 shows the badge; INVISIBLE rather than GONE keeps the
        // icon's space in the layout for all other users.
        if(profile.getPremiumStatus()==1){
            commentPremiumIcon.setVisibility(View.VISIBLE);
        }else{
            commentPremiumIcon.setVisibility(View.INVISIBLE);
        }

		userNameLabel.setText((profile.getFirstName() + " " + profile.getLastName()));
		timeWhen.setText(timelineObject.getTimeBetween());
		userText.setText(timelineObject.getText());

		// This profile null check comes after the profile was already used above. Without a small
		// image the recycled view gets the dummy avatar and no click listener.
		if (profile != null && profile.getProfileImage() != null && profile.getProfileImage().getImageSmall() != null) {
			final Activity activity = (Activity) getContext();
			if (activity instanceof TimelineActivity) {
				userImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((TimelineActivity) activity).showUserProfileOverlay(user);
					}
				});
			}

			ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(profile.getProfileImage(), true), userImage);
		} else {
			// Cancelling any pending load stops an image requested for the row's previous comment
			// from replacing the dummy avatar later.
			ImageLoader.getInstance().cancelDisplayTask(userImage);
			userImage.setImageResource(R.drawable.avatar_dummy);
			userImage.setOnClickListener(null);
		}

		return v;
	}
}
