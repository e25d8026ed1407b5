/*
 * Shows suggested friends, one row per Relation that has a user and a profile, with name, small
 * photo, premium badge and a single button that sends a friend request. When
 * RelationManager.addRelation answers through its Handler, the suggestion is removed from this
 * adapter and from RelationManager's suggestion store, and a toast confirms the request. Rows
 * reuse an EntryViewHolder stored under ENTRY_TAG_HOLDER, and tapping a row shows the suggested
 * user's profile overlay.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.activities.BaseFragmentActivity;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.Relation;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;

public class FriendSuggestionsListAdapter extends ListAdapterWithProgress<Relation> {


    private boolean mIsClickAllowed = true;

    public FriendSuggestionsListAdapter(Activity context, Fragment currentFragment) {
        super(context, currentFragment, R.layout.loading_view);
    }

    @Override
    public View getViewEx(int pos, View convertView, ViewGroup parent) {
        final Relation relation = this.getItem(pos);
        final User user = relation.getUser();
        // Without a user or profile the row is not built, and convertView, which may be null, goes
        // back as it is.
        if (user == null) {
            return convertView;
        }

        final Profile profile = user.getProfile();
        if (profile == null) {
            return convertView;
        }

        EntryViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.friend_list_suggestion_entry, null);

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

        // Both the image and its placeholder path are set on every bind because a recycled row
        // still holds the previous suggestion's photo. cancelDisplayTask stops a load still
        // running for that photo.
        if (profile.getProfileImage() != null && profile.getProfileImage().getImageSmall() != null) {
            ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(profile.getProfileImage(), true), holder.image);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.image);
            holder.image.setImageResource(R.drawable.photo_dummy);
        }

        // The badge shows only when premium status equals 1; INVISIBLE keeps the icon's space.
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
                // The answering message's content is not read, so any reply removes the suggestion
                // and shows the sent toast. The Handler is made on the UI thread inside the click,
                // so remove() runs there.
                RelationManager.addRelation(relation, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        remove(relation);
                        RelationManager.removeFriendSuggestion(relation);

                        Toast.makeText(mActivity, mActivity.getString(R.string.friend_request_was_sent_toast), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }));
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay opens only while mIsClickAllowed is true, and mActivity must be a
                // BaseFragmentActivity for the cast.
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
