/*
 * Binds each TimelineEntry to a recycled timeline_entry row, showing the author's name, premium
 * badge, relative time, avatar and like and comment counts, plus text, an image or nothing
 * depending on the entry type. Avatar and picture are fetched asynchronously through the shared
 * ImageLoader, whose listeners write the bitmaps back into the row's views. Clicks are handed to
 * the hosting screen, which must be a TimelineActivity or a FriendsTimelineActivity; other hosts
 * ignore profile, likes and comments taps. Because rows are reused, every branch sets visibility,
 * text and image again instead of relying on what the view held before.
 */
package de.ixbenia.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.FriendsTimelineActivity;
import de.ixbenia.activities.ShowImageActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.model.manager.CommentManager;
import de.ixbenia.model.manager.LikeManager;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.timeline.TimelineImageObject;
import de.ixbenia.model.timeline.TimelineLikeObject;
import de.ixbenia.model.timeline.TimelineObject;
import de.ixbenia.model.timeline.TimelineTextObject;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.text.MessageFormat;
import java.util.List;

public class FriendsTimelineListAdapter extends ArrayAdapter<TimelineEntry> {
	private static final String TAG = "FriendsTimelineListAdapter";

	/**
	 * Indexed by the current user's like value for the entry, so only values 0 to 5 are valid; for
	 * example, a value of 3 shows like_3 and an entry with no like object shows like_0.
	 */
	private int[] likeSmileys = { R.drawable.like_0, R.drawable.like_1, R.drawable.like_2, R.drawable.like_3,
			R.drawable.like_4, R.drawable.like_5 };

	public FriendsTimelineListAdapter(final Context context, final int resource) {
		super(context, resource);
	}

	/**
	 * The given list backs getItem(position) in getView.
	 */
	public FriendsTimelineListAdapter(final Context context, final int resource, final List<TimelineEntry> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		getItemViewType(position);
		// A non-null convertView is a row left over from another position and is refilled below;
		// only when there is none is the layout inflated.
		View v = convertView;
		if (v == null) {
			final LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.timeline_entry, null);
		}
		// A row hidden with GONE for an image entry without an image object would stay hidden when
		// reused, so visibility is restored first.
		v.setVisibility(View.VISIBLE);

		TimelineObject timelineObject = null;
		final TimelineEntry entry = getItem(position);
		// 1 = text, 2 = image, 3 = route
		switch (entry.getTimelineTypeId()) {
			case TimelineEntry.TYPE_ID_TEXT:
				timelineObject = entry.getTextObject();
				break;
			case TimelineEntry.TYPE_ID_IMAGE:
				timelineObject = entry.getImageObject();
				break;
			case TimelineEntry.TYPE_ID_ROUTE:
				timelineObject = entry.getRouteObject();
				break;
		}

		final User user = entry.getUser();
		final Profile profile = user.getProfile();

		final TextView text = (TextView) v.findViewById(R.id.timeline_text);
		final ImageView userImage = (ImageView) v.findViewById(R.id.user_image);
		final ImageView userPremium = (ImageView) v.findViewById(R.id.premium_icon);
		final TextView userName = (TextView) v.findViewById(R.id.user_name_label);
		final TextView timeBetween = (TextView) v.findViewById(R.id.time_when);
		final ImageView image = (ImageView) v.findViewById(R.id.timeline_image);
		final ImageView likeSign = (ImageView) v.findViewById(R.id.btn_like);
		final TextView likeLabel = (TextView) v.findViewById(R.id.like_count);
		final ImageView commentSign = (ImageView) v.findViewById(R.id.btn_comment);
		final TextView commentLabel = (TextView) v.findViewById(R.id.comments_count);
		final ImageView threeDotMenu = (ImageView) v.findViewById(R.id.btn_options);

		userName.setText(profile.getFirstName() + " " + profile.getLastName());

		// A premium status of 1 shows the badge; INVISIBLE keeps the name layout from shifting.
		if (profile.getPremiumStatus() == 1) {
			userPremium.setVisibility(View.VISIBLE);
		} else {
			userPremium.setVisibility(View.INVISIBLE);
		}

		timeBetween.setText(entry.getTimeBetween());

		// Without a small profile image no load is started and the dummy avatar is shown instead.
		if (profile != null && profile.getProfileImage() != null && profile.getProfileImage().getImageSmall() != null) {
			// The listener sets the bitmap itself and falls back to the dummy avatar on failure or
			// cancel, so a reused row never keeps the previous author's picture.
			ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(profile.getProfileImage(), true),
					userImage, IxbeNia.getImageLoaderDisplayOptions(), new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(final String imageUri, final View view) {
						}

						@Override
						public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
							userImage.setImageResource(R.drawable.avatar_dummy);
						}

						@Override
						public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
							userImage.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(final String imageUri, final View view) {
							userImage.setImageResource(R.drawable.avatar_dummy);
						}
					});
		} else {
			// Cancelling any pending load on this view keeps an earlier request from replacing the
			// dummy avatar after it is set.
			ImageLoader.getInstance().cancelDisplayTask(userImage);
			userImage.setImageResource(R.drawable.avatar_dummy);
		}

		// hier wird der smiley neben dem daumen angezeigt
		final int likeCount = LikeManager.getLikeCountByEntryId(entry.getId());
		final int commentCount = CommentManager.getLikeCountByEntryId(entry.getId());

		// A null result means the current user has not rated the entry, which is mapped to like
		// value 0.
		final TimelineLikeObject userLikeValue = LikeManager.getUserLikeValue(entry.getId(), UserManager
				.getCurrentUser().getId(), false);

		final int likeValue = (userLikeValue == null) ? 0 : userLikeValue.getLikeValue();

		likeLabel.setText(MessageFormat.format(getContext().getString(R.string.likes_count), likeCount));
		commentLabel.setText(MessageFormat.format(getContext().getString(R.string.comments_count), commentCount));
		// likeValue must fall between 0 and 5 to index likeSmileys.
		likeSign.setImageResource(likeSmileys[likeValue]);

		// Entries shared with nobody hide the like and comment controls; INVISIBLE rather than
		// GONE keeps the row height unchanged.
		if (entry.isSharedOnNone()) {
			likeSign.setVisibility(View.INVISIBLE);
			likeLabel.setVisibility(View.INVISIBLE);
			commentSign.setVisibility(View.INVISIBLE);
			commentLabel.setVisibility(View.INVISIBLE);
		} else {
			likeSign.setVisibility(View.VISIBLE);
			likeLabel.setVisibility(View.VISIBLE);
			commentSign.setVisibility(View.VISIBLE);
			commentLabel.setVisibility(View.VISIBLE);
		}

		// Route entries (type 3) bind no content here, so the text and image views are cleared.
		switch (entry.getTimelineTypeId()) {
			case TimelineEntry.TYPE_ID_ROUTE:
				image.setVisibility(View.GONE);
				text.setText("");
				break;
			case TimelineEntry.TYPE_ID_TEXT:
				// The cast is valid because the first switch stored the text object for this type
				// id.
				final TimelineTextObject textObject = (TimelineTextObject) timelineObject;
				image.setVisibility(View.GONE);
				text.setText(textObject.getText());
				break;
			case TimelineEntry.TYPE_ID_IMAGE:
				final TimelineImageObject imageObject = (TimelineImageObject) timelineObject;

				// A picture is shown only when the image object carries a retina image; otherwise
				// the else branch below decides between hiding the row and showing a placeholder.
				if (imageObject != null && imageObject.getImage() != null && imageObject.getImage().getImageRetina() != null) {
					// The view's width is unknown until layout, so its height is set just before
					// the first draw; the listener removes itself so it runs once, and returning
					// false skips that frame while no retina image exists.
					image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							if (imageObject.getImage().getImageRetina() != null) {
								image.getViewTreeObserver().removeOnPreDrawListener(this);

								image.setVisibility(View.VISIBLE);
								image.setBackgroundColor(Color.LTGRAY);

								// The aspect ratio is multiplied by the width, so it is height
								// over width; a width of 600 with a ratio of 0.75 gives a height
								// of 450.
								final int actualHeight = (int) (image.getWidth() * imageObject.getImage().getAspectRatio());

								final ViewGroup.LayoutParams params = image.getLayoutParams();
								params.height = actualHeight;
								image.setLayoutParams(params);

								return true;
							}
							return false;
						}
					});

					// The same URL feeds the loader and the full-screen viewer opened on click.
					final String remoteUrl = FileUtils.generateRetinaImageFileName(imageObject.getImage(), true);

					try {
						image.setVisibility(View.VISIBLE);
						// Clearing the bitmap first stops a reused row from showing the previous
						// entry's picture while the new one loads.
						image.setImageBitmap(null);

						ImageLoader.getInstance().displayImage(remoteUrl, image, IxbeNia.getImageLoaderDisplayOptions(),
								new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(final String imageUri, final View view) {
									}

									@Override
									public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
										image.setImageBitmap(null);
									}

									@Override
									public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
										image.setImageBitmap(loadedImage);
									}

									@Override
									public void onLoadingCancelled(final String imageUri, final View view) {
										image.setImageBitmap(null);
									}
								});
					} catch (final Exception e) {
						Log.d(TAG, e.getLocalizedMessage());
					}

					// The host is captured so the click handler can pick the right activity for
					// its transition.
					final Context context = getContext();

					// A tap opens ShowImageActivity with the picture URL under "kImagePath", then
					// applies a fade transition if the host is one of the two known timeline
					// screens.
					image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							final Intent intent = new Intent(getContext(), ShowImageActivity.class);
							intent.putExtra("kImagePath", remoteUrl);
							getContext().startActivity(intent);

							if (context instanceof TimelineActivity) {
								((TimelineActivity) context).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
							} else if (context instanceof FriendsTimelineActivity) {
								((FriendsTimelineActivity) context).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
							}
						}
					});

					text.setText(imageObject.getText());
				} else {
					// An image entry without an image object hides the whole row; one whose image
					// lacks a retina version shows the "unknown" placeholder with its caption.
					if (imageObject == null) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
						image.setVisibility(View.VISIBLE);
						image.setImageResource(R.drawable.unknown);
						text.setText(imageObject.getText());
					}
				}
				break;
		}

		// Avatar and name share this listener, which asks the hosting activity to show the
		// author's profile overlay.
		final View.OnClickListener showUserProfileListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Context context = getContext();
				if (context instanceof TimelineActivity) {
					((TimelineActivity) getContext()).showUserProfileOverlay(user);
				} else if (context instanceof FriendsTimelineActivity) {
					((FriendsTimelineActivity) getContext()).showUserProfileOverlay(user);
				}
			}
		};
		userImage.setOnClickListener(showUserProfileListener);
		userName.setOnClickListener(showUserProfileListener);

		// An id above zero marks an entry that has been synced and can show its likes; otherwise
		// an information dialog explains that rating waits for sync, and its OK button does
		// nothing beyond closing it.
		final View.OnClickListener showLikesListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (entry.getId() > 0) {
					final Context context = getContext();
					if (context instanceof TimelineActivity) {
						((TimelineActivity) getContext()).showLikesOverlay(entry);
					} else if (context instanceof FriendsTimelineActivity) {
						((FriendsTimelineActivity) getContext()).showLikesOverlay(entry);
					}
				} else {
					// show an info dialog if the entry has no id yet
					final ExtendedAlertDialog.Button btn = new ExtendedAlertDialog.Button(getContext().getString(
							R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});

					ExtendedAlertDialog.alert(getContext(),
							getContext().getString(R.string.alert_dialog_title_information),
							getContext().getString(R.string.entry_rate_not_before_synced),

							btn, null);
				}
			}
		};
		likeSign.setOnClickListener(showLikesListener);
		likeLabel.setOnClickListener(showLikesListener);

		// Follows the same id check as the likes listener, opening the comments fragment or
		// explaining that commenting waits for sync.
		final View.OnClickListener showCommentsListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (entry.getId() > 0) {
					final Context context = getContext();
					if (context instanceof TimelineActivity) {
						((TimelineActivity) getContext()).showCommentsFragment(entry);
					} else if (context instanceof FriendsTimelineActivity) {
						((FriendsTimelineActivity) getContext()).showCommentsFragment(entry);
					}
				} else {
					// show an info dialog if the entry has no id yet
					final ExtendedAlertDialog.Button btn = new ExtendedAlertDialog.Button(getContext().getString(
							R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});

					ExtendedAlertDialog.alert(getContext(),
							getContext().getString(R.string.alert_dialog_title_information),
							getContext().getString(R.string.entry_comment_not_before_synced), btn, null);
				}
			}
		};
		commentSign.setOnClickListener(showCommentsListener);
		commentLabel.setOnClickListener(showCommentsListener);

		// The current user's own entries get a delete confirmation in the options menu; entries by
		// anyone else get a report confirmation.
		if (entry.getUser().getId() == UserManager.getCurrentUser().getId()) {
			threeDotMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final ExtendedAlertDialog.Button btnOk = new ExtendedAlertDialog.Button(getContext().getString(
							R.string.delete), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// After the manager marks the entry deleted, notifyDataSetChanged
							// makes the list bind its rows again.
							TimelineManager.setEntryAsDeleted(entry);
							notifyDataSetChanged();
						}
					});

					final ExtendedAlertDialog.Button btnCancel = new ExtendedAlertDialog.Button(getContext().getString(
							R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {

						}
					});
					ExtendedAlertDialog.alert(getContext(),
							getContext().getString(R.string.alert_dialog_title_information),
							getContext().getString(R.string.delete_entry), btnOk, btnCancel);
				}
			});
		} else {
			threeDotMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final ExtendedAlertDialog.Button btnOk = new ExtendedAlertDialog.Button(getContext().getString(
							R.string.report), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Reporting only calls the manager; the list is not refreshed
							// afterwards.
							TimelineManager.reportEntry(entry);
						}
					});

					final ExtendedAlertDialog.Button btnCancel = new ExtendedAlertDialog.Button(getContext().getString(
							R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});
					ExtendedAlertDialog.alert(getContext(),
							getContext().getString(R.string.alert_dialog_title_information),
							getContext().getString(R.string.report_entry), btnOk, btnCancel);
				}
			});
		}
		// The returned view is the reused or newly inflated row, possibly set to GONE by the image
		// branch.
		return v;
	}
}
