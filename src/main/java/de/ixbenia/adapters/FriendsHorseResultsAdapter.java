/*
 * Lists horses belonging to friends. Each row shows the horse's small image, name and gender
 * label, plus its owner's name and avatar; the owner is found through UserManager by the horse's
 * user id. Views are recycled through an EntryViewHolder stored under the ENTRY_TAG_HOLDER key,
 * while the horse id is kept as the view's plain tag for the click handler. Tapping a row starts
 * FriendHorseActivity with that id, and tapping the owner avatar, when the owner has a small
 * image, opens the owner's profile overlay.
 */
package de.ixbenia.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.activities.BaseFragmentActivity;
import de.ixbenia.activities.FriendHorseActivity;
import de.ixbenia.model.Horse;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;

public class FriendsHorseResultsAdapter extends ListAdapterWithProgress<Horse>
{

    public FriendsHorseResultsAdapter(Activity context)
    {
        super(context, R.layout.loading_view);
    }

    @Override
    public View getViewEx(int pos, View convertView, ViewGroup parent)
	{
        final Horse entry = this.getItem(pos);

		EntryViewHolder holder;
		// when element is not set -> inflate it
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.horse_list_entry, null);

			holder = new EntryViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.horse_image);
			holder.name = (TextView) convertView.findViewById(R.id.horse_name);
			holder.gender = (TextView) convertView.findViewById(R.id.horse_owner);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);

			// set holder for faster access next time
			convertView.setTag(R.id.ENTRY_TAG_HOLDER, holder);
		}
		else
		{
			// get holder back...much faster than inflate
			holder = (EntryViewHolder) convertView.getTag(R.id.ENTRY_TAG_HOLDER);
		}

		// set image
        if (entry.getImage() != null && entry.getImage().getImageSmall()!=null) {
            ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(entry.getImage(), true), holder.image);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.image);
            holder.image.setImageResource(R.drawable.horse_dummy);
        }

		// set name
		holder.name.setText(entry.getName());

		// set gender
		String sex;
		// Maps the gender code to a label: 0 is mare, 1 is stallion and 2 is gelding. Any other
		// value, for example 5, also falls back to mare.
		switch (entry.getGenderType())
		{
			case 0:
				sex = getActivity().getResources().getString(R.string.mare);
				break;
			case 1:
				sex = getActivity().getResources().getString(R.string.stallion);
				break;
			case 2:
				sex = getActivity().getResources().getString(R.string.gelding);
				break;
			default:
				sex = getActivity().getResources().getString(R.string.mare);
				break;
		}

		// The gender label goes into the view found by the horse_owner id, which the holder calls
		// gender.
		holder.gender.setText(sex);

        // A missing user or profile leaves an empty owner name instead of the text from the row's
        // previous horse.
        User user = UserManager.findById(entry.getUserId());
        if(user!=null && user.getProfile()!=null){
            holder.userName.setText(user.getProfile().getFirstName()+" "+user.getProfile().getLastName());
        }else{
            holder.userName.setText("");
        }

        // The owner image and its click listener are set only when the owner has a small image;
        // otherwise the placeholder is shown and the click is removed.
        if (user != null && user.getProfile() != null && user.getProfile().getProfileImage() != null && user.getProfile().getProfileImage().getImageSmall() != null)
        {
            ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(user.getProfile().getProfileImage(), true), holder.userImage);

            // When friend image clicked -> show overlay
            holder.userImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The owner is looked up again at click time rather than reusing the bind-time
                    // variable.
                    User user = UserManager.findById(entry.getUserId());
                    ((BaseFragmentActivity)mActivity).showUserProfileOverlay(user);
                }
            });
        }
        else
        {
            ImageLoader.getInstance().cancelDisplayTask(holder.userImage);
            holder.userImage.setImageResource(R.drawable.avatar_dummy);
            holder.userImage.setOnClickListener(null);
            // setOnClickListener(null) alone leaves the view clickable, so clickability is
            // switched off explicitly for avatars without an image.
            holder.userImage.setClickable(false);
        }

        // on Click of horse image or name show details
        convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the Integer tag set below on each bind. The holder lives under a separate
				// key, so the two tags do not overwrite each other.
				final int ID = (Integer) v.getTag();

				// start the activity
				Intent intent = new Intent(mActivity, FriendHorseActivity.class);
				intent.putExtra("HorseId", ID);
				mActivity.startActivity(intent);
			}
		});

        // Set on every bind so a recycled view always carries the id of the horse it shows now;
        // for example, a view reused for horse 42 reports 42 when clicked.
        convertView.setTag(new Integer(entry.getId()));

		return convertView;
	}

    private static class EntryViewHolder
    {
        public ImageView image;
        public TextView name;
        public TextView gender;
        public TextView userName;
        public ImageView userImage;
    }
}
