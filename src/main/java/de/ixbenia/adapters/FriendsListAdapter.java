/*
 * Shows the user's friends, one row per Relation with a user and a profile, with name, small photo
 * and premium badge; relations still in requested state get gray text instead of black. A tap
 * opens the friend's profile overlay, and a long press opens a confirmation dialog that ends the
 * friendship. While that dialog is open, mIsClickAllowed is false, so the tap that follows the
 * long press does nothing. Confirming passes the relation to RelationManager, and the Handler
 * reply takes the row out of this adapter and RelationManager's friend store before re-enabling
 * taps.
 */
package de.ixbenia.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import de.ixbenia.views.ExtendedAlertDialog;

public class FriendsListAdapter extends ListAdapterWithProgress<Relation> {


    /**
     * Shared between the row click listener and the delete dialog. It is cleared when the dialog
     * opens and set again by the dialog's cancel button or after the decline reply.
     */
    private boolean mIsClickAllowed = true;

    public FriendsListAdapter(Activity context, Fragment currentFragment) {
        super(context, currentFragment, R.layout.loading_view);
    }

    @Override
    public View getViewEx(final int pos, View convertView, ViewGroup parent) {
        final Relation relation = this.getItem(pos);
        final User user = relation.getUser();
        // Rows for relations without a user or profile are skipped by returning convertView, which
        // may be null, unchanged.
        if (user == null) {
            return convertView;
        }

        final Profile profile = user.getProfile();
        if (profile == null) {
            return convertView;
        }

        EntryViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.friend_list_entry, null);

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

        // Pending relations, where isRequested() is true, are shown in light gray. The color is
        // set in both branches because recycled rows keep the previous color.
        if (relation.isRequested() == true) {
            holder.name.setTextColor(mActivity.getResources().getColor(R.color.light_gray_text));
        } else {
            holder.name.setTextColor(mActivity.getResources().getColor(R.color.black_text));
        }

        if (profile.getProfileImage() != null && profile.getProfileImage().getImageSmall() != null) {
            ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(profile.getProfileImage(), true), holder.image);
        } else {
            // Stops a load still running for the recycled view's previous friend so it cannot
            // overwrite the placeholder.
            ImageLoader.getInstance().cancelDisplayTask(holder.image);
            holder.image.setImageResource(R.drawable.photo_dummy);
        }

        if(profile.getPremiumStatus()==1){
            holder.premiumImage.setVisibility(View.VISIBLE);
        }else{
            holder.premiumImage.setVisibility(View.INVISIBLE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsClickAllowed == true) {
                    ((BaseFragmentActivity) mActivity).showUserProfileOverlay(user);
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(relation, pos);
                // Returning false leaves the long press unconsumed, so Android also delivers a
                // normal click when the finger lifts. The mIsClickAllowed flag cleared by
                // showDeleteDialog keeps that click from opening the profile overlay.
                return false;
            }
        });

        return convertView;
    }

    private void showDeleteDialog(final Relation relation, final int pos) {
        mIsClickAllowed = false;
        ExtendedAlertDialog.alert(mActivity, R.string.delete_friend, R.string.delete_friend_message,

                /** delete friend button */
                new ExtendedAlertDialog.Button(mActivity, R.string.alert_dialog_cancel_friendship_ok_button, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                        // The relation is passed to RelationManager.remove and then to decline.
                        // Only the decline's Handler reply updates the list and re-enables taps.
                        RelationManager.remove(relation);
                        RelationManager.decline(relation, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                remove(relation);
                                RelationManager.removeFriend(relation);

                                mIsClickAllowed = true;
                                return true;
                            }
                        }));
                	}
                }),

                /** cancel button */
                new ExtendedAlertDialog.Button(mActivity, R.string.cancel, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		// Cancelling only re-enables row taps; the relation and the list stay
                		// unchanged.
                		mIsClickAllowed = true;
                	}
                }));
    }

    private static class EntryViewHolder {

        public ImageView image;
        public ImageView premiumImage;
        public TextView name;

    }

}
