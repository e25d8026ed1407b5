/*
 * Shows incoming friend requests, one row per Relation whose user and profile are present, with
 * name, small photo, premium badge and accept and decline buttons. Both buttons send the decision
 * through RelationManager. When its Handler delivers a reply, the relation is dropped from this
 * adapter and from RelationManager's stored request list. Rows are recycled with a view holder
 * kept under the ENTRY_TAG_HOLDER key, and tapping a row opens the requester's profile overlay on
 * the hosting BaseFragmentActivity.
 */
package de.ixbenia.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.activities.BaseFragmentActivity;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.Relation;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;

public class FriendRequestsListAdapter extends ListAdapterWithProgress<Relation> {

	private boolean mIsClickAllowed = true;

	public FriendRequestsListAdapter(Activity context, Fragment currentFragment) {
		super(context, currentFragment, R.layout.loading_view);
	}

	@Override
	public View getViewEx(int pos, View convertView, ViewGroup parent) {
		final Relation relation = this.getItem(pos);
		final User user = relation.getUser();
		// A relation without a user or profile produces no new row: the incoming convertView,
		// which may be null, is handed back unchanged.
		if (user == null) {
			return convertView;
		}

		final Profile profile = user.getProfile();
		if (profile == null) {
			return convertView;
		}

		EntryViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.friend_list_request_entry, null);

			holder = new EntryViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.friend_image);
            holder.premiumImage = (ImageView) convertView.findViewById(R.id.premium_icon);
			holder.name = (TextView) convertView.findViewById(R.id.friend_name);

			convertView.setTag(R.id.ENTRY_TAG_HOLDER, holder);
		} else {
			// get holder back...much faster than inflate
			holder = (EntryViewHolder) convertView.getTag(R.id.ENTRY_TAG_HOLDER);
		}

		holder.name.setText(profile.getFirstName() + " " + profile.getLastName());

		if (profile.getProfileImage() != null && profile.getProfileImage().getImageSmall() != null) {
			ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(profile.getProfileImage(), true), holder.image);
		} else {
			// Cancels any image still loading for the previous occupant of a recycled view before
			// the placeholder is set, so the stale photo cannot appear later.
			ImageLoader.getInstance().cancelDisplayTask(holder.image);
			holder.image.setImageResource(R.drawable.photo_dummy);
		}

        if(profile.getPremiumStatus()==1){
            holder.premiumImage.setVisibility(View.VISIBLE);
        }else{
            holder.premiumImage.setVisibility(View.INVISIBLE);
        }

		ImageButton acceptFriend = (ImageButton) convertView.findViewById(R.id.accept_friend);
		acceptFriend.setClickable(true);
		acceptFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Handler is created inside the click callback, so it is bound to the UI
				// thread's looper and the list removal in handleMessage runs on that thread. The
				// reply's what code is not checked, so any message counts as done.
				RelationManager.accept(relation, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						remove(relation);
						RelationManager.removeFriendRequests(relation);
						return true;
					}
				}));
			}
		});

		ImageButton deleteFriend = (ImageButton) convertView.findViewById(R.id.delete_friend);
		deleteFriend.setClickable(true);
		deleteFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelationManager.decline(relation, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						remove(relation);
						RelationManager.removeFriendRequests(relation);
						return true;
					}
				}));
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay opens only while mIsClickAllowed is true; the cast requires the
				// hosting activity to be a BaseFragmentActivity.
				if (mIsClickAllowed == true) {
					((BaseFragmentActivity) mActivity).showUserProfileOverlay(user);
				}
			}
		});

		return convertView;
	}

	private static class EntryViewHolder {

		public ImageView image;
        public ImageView premiumImage;
		public TextView name;

	}

}
