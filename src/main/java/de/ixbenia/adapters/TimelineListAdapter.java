/*
 * Builds the timeline rows of a ListView from TimelineEntry items. Each getView call fills in the
 * author's name, premium badge, time, avatar, like and comment counts, and the type-specific text
 * or image. It then attaches click listeners that forward to TimelineActivity or
 * FriendsTimelineActivity when the adapter's context is one of them. Entries without a positive id
 * get an information alert instead of the likes or comments views. An options popup offers delete
 * and share for the current user's own entries and report for everyone else's.
 */
package de.ixbenia.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Adapter for the timeline entries
 */
public class TimelineListAdapter extends ArrayAdapter<TimelineEntry> {
	
	private static final String TAG = "TimelineListAdapter";

	/**
	 * Six like-state drawables indexed by the current user's like value, with index 0 when the
	 * user has no like on the entry, so valid indexes are 0 to 5.
	 */
	private int[] likeSmileys = new int[] { R.drawable.like_0, R.drawable.like_1, R.drawable.like_2, R.drawable.like_3, R.drawable.like_4, R.drawable.like_5 };
	
	/**
	 * The resource id is handed to ArrayAdapter, but getView always inflates timeline_entry
	 * itself.
	 */
	public TimelineListAdapter(Context context, int resource) {
		super(context, resource);
	}

	public TimelineListAdapter(Context context, int resource, List<TimelineEntry> items) {
		super(context, resource, items);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is a recycled row, so every widget below is reset explicitly; otherwise it
		// would still show the previous entry's state.
		View view = convertView;
		if(view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.timeline_entry, null);
		}
		
		// required for being visbible
		view.setVisibility(TextView.VISIBLE);
		
		// The typed payload is picked by type id; for any other id it stays null, and the second
		// switch below changes neither the text nor the image.
		final TimelineEntry entry = getItem(position);
		TimelineObject timlineObject = null;
		switch (entry.getTimelineTypeId()) {
			case TimelineEntry.TYPE_ID_TEXT: { // Text
				timlineObject = entry.getTextObject();
		        break;
		    }
			case TimelineEntry.TYPE_ID_IMAGE: { // image
				timlineObject = entry.getImageObject();
				break;
			}
			case TimelineEntry.TYPE_ID_ROUTE: { // Route
				timlineObject = entry.getRouteObject();
				break;
			}
		}
		
		final User user = entry.getUser();
        final Profile profile = user.getProfile();
        
        final TextView timelineText = (TextView) view.findViewById(R.id.timeline_text);
        final ImageView userIcon = (ImageView) view.findViewById(R.id.user_image);
        final ImageView premiumIcon = (ImageView) view.findViewById(R.id.premium_icon);
        final TextView userName = (TextView) view.findViewById(R.id.user_name_label);
		final TextView timeWhen = (TextView) view.findViewById(R.id.time_when);
		final ImageView image = (ImageView) view.findViewById(R.id.timeline_image);
        final ImageView likeButton = (ImageView) view.findViewById(R.id.btn_like);
        final TextView likeCount = (TextView) view.findViewById(R.id.like_count);
        final ImageView commentButton = (ImageView) view.findViewById(R.id.btn_comment);
        final TextView commentsCount = (TextView) view.findViewById(R.id.comments_count);
        final ImageView optionsButton = (ImageView) view.findViewById(R.id.btn_options);
        
        // The name is the first and last name joined by a space. Premium status 1 shows the badge;
        // any other value makes it INVISIBLE, which keeps its space in the layout.
        userName.setText(profile.getFirstName() + " " + profile.getLastName());
        if (profile.getPremiumStatus() == 1) {
        	premiumIcon.setVisibility(View.VISIBLE);
        } else {
        	premiumIcon.setVisibility(View.INVISIBLE);
        }
        timeWhen.setText(entry.getLastUpdateTime());
        
        // When there is no small profile image the dummy avatar is shown instead.
        if (profile != null  && profile.getProfileImage() != null && profile.getProfileImage().getImageSmall() != null) {
        	// Loads the small profile image through the shared ImageLoader; a failed or cancelled
        	// load falls back to the dummy avatar.
        	String remoteUrl = FileUtils.generateSmallImageFileName(profile.getProfileImage(), true);
        	ImageLoader.getInstance().displayImage(remoteUrl, userIcon, IxbeNia.getImageLoaderDisplayOptions(), new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					userIcon.setImageResource(R.drawable.avatar_dummy);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					userIcon.setImageBitmap(loadedImage);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					userIcon.setImageResource(R.drawable.avatar_dummy);
				}
        		
        	});
        } else {
        	// Cancelling any pending load on this reused icon stops an earlier entry's avatar from
        	// arriving after the dummy is set.
        	ImageLoader.getInstance().cancelDisplayTask(userIcon);
        	userIcon.setImageResource(R.drawable.avatar_dummy);
        }
        
        // get like and comment informations for current timeline entry and user
		final int likeValue = LikeManager.getLikeCountByEntryId(entry.getId());
        // The like total, comment total and the current user's own like are looked up
        // synchronously on each bind; a null own like counts as 0 below.
        final int commentCount = CommentManager.getLikeCountByEntryId(entry.getId());
        TimelineLikeObject userLike = LikeManager.getUserLikeValue(entry.getId(), UserManager.getCurrentUser().getId(), false);
        
        // select current like smiley
        int currentLike = userLike == null ? 0 : userLike.getLikeValue();
        
        // MessageFormat fills the placeholder of each localized pattern with the number.
        likeCount.setText(MessageFormat.format(getContext().getString(R.string.likes_count), likeValue));
        commentsCount.setText(MessageFormat.format(getContext().getString(R.string.comments_count), commentCount));
        likeButton.setImageResource(likeSmileys[currentLike]);
        
        // for selected timeline entries we hide the contols
        if (entry.isSharedOnNone()) {
        	// Entries shared on none lose their like and comment controls; INVISIBLE keeps their
        	// space, so the row height does not change.
        	likeButton.setVisibility(View.INVISIBLE);
        	likeCount.setVisibility(View.INVISIBLE);
        	commentButton.setVisibility(View.INVISIBLE);
        	commentsCount.setVisibility(View.INVISIBLE);
        } else {
        	likeButton.setVisibility(View.VISIBLE);
        	likeCount.setVisibility(View.VISIBLE);
        	commentButton.setVisibility(View.VISIBLE);
        	commentsCount.setVisibility(View.VISIBLE);
        }
		
		switch (entry.getTimelineTypeId()) {
			case TimelineEntry.TYPE_ID_TEXT: { // Text
				final TimelineTextObject textObject = (TimelineTextObject)timlineObject;
				// Text entries hide the image view, which a recycled row may have shown for an
				// image entry.
				image.setVisibility(View.GONE);
	        	timelineText.setText(textObject.getText());
		        break;
		    }
			case TimelineEntry.TYPE_ID_IMAGE: { // image
				final TimelineImageObject imageObject = (TimelineImageObject)timlineObject;
				
				// The full path runs only when the retina image reference exists; otherwise the
				// branch below handles a missing image object or one whose file is not there yet.
				if (imageObject != null && imageObject.getImage() != null && imageObject.getImage().getImageRetina() != null) {
					// The height needs the view's measured width, which exists only after layout,
					// so sizing waits for a pre-draw pass; the listener removes itself after
					// sizing so it runs once.
					image.getViewTreeObserver().addOnPreDrawListener(
						    new ViewTreeObserver.OnPreDrawListener() {
						        @Override
						        public boolean onPreDraw() {
						        	if (imageObject.getImage().getImageRetina() != null) {
						        		image.getViewTreeObserver().removeOnPreDrawListener(this);
						        		image.setVisibility(View.VISIBLE);
						        		
						        		// The light gray background shows through while the bitmap
						        		// is still loading.
						        		image.setBackgroundColor(Color.LTGRAY);
							            
					    				// calculate the image height based on the image aspect ratio
				    					final int finalHeight = (int)(image.getWidth() * imageObject.getImage().getAspectRatio());
				    					
				    					// Height is the measured width times the stored aspect
				    					// ratio: for example, width 1080 and ratio 0.75 give 810
				    					// px. Returning true lets this draw pass go ahead; false
				    					// skips it and keeps the listener registered.
				    					ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
				    					layoutParams.height = finalHeight;
				    					image.setLayoutParams(layoutParams);
						            	return true;
						        	}
						        	return false;
						        }
						});
					
					
		        	// Kept final because the click listener below passes this same address to
		        	// ShowImageActivity.
		        	final String remoteUrl = FileUtils.generateRetinaImageFileName(imageObject.getImage(), true);
		        	
		        	try {
		        		image.setVisibility(View.VISIBLE);
			        	// Clearing the bitmap first stops a recycled row from showing the previous
			        	// entry's picture until the new one arrives; failure and cancellation
			        	// clear it again.
			        	image.setImageBitmap(null);
			            ImageLoader.getInstance().displayImage(remoteUrl, image, IxbeNia.getImageLoaderDisplayOptions(), new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								image.setImageBitmap(null);
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
								image.setImageBitmap(loadedImage);
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								image.setImageBitmap(null);
							}
			        		
			        	});
			        	
					} catch (Exception ex) {
			        	// An exception from starting the load is only logged, leaving the visible,
			        	// empty image view in place.
			        	Log.d(TAG, ex.getLocalizedMessage());
			        }

				    final Context context = getContext();
		        	image.setOnClickListener(new View.OnClickListener() {
		        		
		        		@Override
		        		public void onClick(View v) {
		        			
		        			// Opens the full image with the remote URL as kImagePath, then
		        			// replaces the transition animation when the host is one of the two
		        			// timeline activities.
		        			Intent intent = new Intent(context, ShowImageActivity.class);
		        			intent.putExtra("kImagePath", remoteUrl);
		        			TimelineListAdapter.this.getContext().startActivity(intent);
		        			
		        			if (context instanceof TimelineActivity) {
		        				((TimelineActivity)context).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		        			} else if (context instanceof FriendsTimelineActivity) {
		        				((FriendsTimelineActivity)context).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		        			}
		        		}
		        	});
		        	
		        	timelineText.setText(imageObject.getText());
				} else  {
					// the image is not set, and will be downloaded yet
					if (imageObject == null) {
						// A missing image object hides the whole row; the visibility reset near
						// the top of getView undoes this when the row is reused.
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						image.setVisibility(TextView.VISIBLE);
						// An image object without its retina file gets the unknown placeholder
						// along with its caption.
						image.setImageResource(R.drawable.unknown);
						timelineText.setText(imageObject.getText());
					}
				}
				
				
		        break;
		    }
			case TimelineEntry.TYPE_ID_ROUTE: { // Route
				// Route entries show no text or image, so both are cleared for a recycled view.
				image.setVisibility(View.GONE);
				timelineText.setText("");
				break;
			}
		}

		// The avatar and the name both open the author's profile overlay; in any other host
		// context the tap does nothing.
		View.OnClickListener profileClickListener = new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		final Context context = getContext();
        		if (context instanceof TimelineActivity) {
        			((TimelineActivity) getContext()).showUserProfileOverlay(user);
        		} else if (context instanceof FriendsTimelineActivity) {
        			((FriendsTimelineActivity) getContext()).showUserProfileOverlay(user);
        		}
        	}
        };
        
        userIcon.setOnClickListener(profileClickListener);
        userName.setOnClickListener(profileClickListener);
        
        View.OnClickListener likeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Only entries with a positive id open the likes overlay; others get an
				// information alert whose OK button just closes it.
				if (entry.getId() > 0) {
	        		final Context context = getContext();
	        		if (context instanceof TimelineActivity) {
	        			((TimelineActivity) getContext()).showLikesOverlay(entry);
	        		} else if (context instanceof FriendsTimelineActivity) {
	        			((FriendsTimelineActivity) getContext()).showLikesOverlay(entry);
	        		}
        		} else {
					ExtendedAlertDialog.alert(getContext(), 
												getContext().getString(R.string.alert_dialog_title_information), 
												getContext().getString(R.string.entry_rate_not_before_synced), 
												new ExtendedAlertDialog.Button(getContext().getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}), null);
        		}
			}
        };
        
        likeButton.setOnClickListener(likeClickListener);
        likeCount.setOnClickListener(likeClickListener);
        
        View.OnClickListener commentClickListener = new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		// Same id check as for likes, but this one opens the comments fragment.
        		if (entry.getId() > 0) {
	        		final Context context = getContext();
	        		if (context instanceof TimelineActivity) {
	        			((TimelineActivity) getContext()).showCommentsFragment(entry);
	        		} else if (context instanceof FriendsTimelineActivity) {
						((FriendsTimelineActivity) getContext()).showCommentsFragment(entry);
	        		}
        		} else {
					ExtendedAlertDialog.alert(getContext(), 
							getContext().getString(R.string.alert_dialog_title_information), 
							getContext().getString(R.string.entry_comment_not_before_synced), 
							new ExtendedAlertDialog.Button(getContext().getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}), null);
        		}
        		
        	}
        };
        
        commentButton.setOnClickListener(commentClickListener);
        commentsCount.setOnClickListener(commentClickListener);

        // The menu is built fresh on each tap, so item visibility follows the entry's owner at
        // that moment.
        optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(getContext(), v);
	            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	                @Override
	                public boolean onMenuItemClick(MenuItem item) {
	                    switch (item.getItemId()) {
	                        case R.id.timeline_options_delete:
	                            ExtendedAlertDialog.alert(getContext(), getContext().getString(R.string.alert_dialog_title_information), getContext().getString(R.string.delete_entry), new ExtendedAlertDialog.Button(getContext().getString(R.string.delete), new DialogInterface.OnClickListener() {
	            					public void onClick(DialogInterface dialog, int which) {
	            						// After the entry is marked deleted, notifyDataSetChanged
	            						// makes the list redraw its rows.
	            						TimelineManager.setEntryAsDeleted(entry);
	                                    TimelineListAdapter.this.notifyDataSetChanged();
	            					};
	            				}), new ExtendedAlertDialog.Button(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            					public void onClick(DialogInterface dialog, int which) {
	            					}
	            				}));
	                            break;
	                        case R.id.timeline_options_report:
	                            ExtendedAlertDialog.alert(getContext(), getContext().getString(R.string.alert_dialog_title_information), getContext().getString(R.string.report_entry), new ExtendedAlertDialog.Button(getContext().getString(R.string.report), new DialogInterface.OnClickListener() {
	            					public void onClick(DialogInterface dialog, int which) {
	            						// Reporting happens only after confirmation, and the list
	            						// is not refreshed afterwards.
	            						TimelineManager.reportEntry(entry);
	            					};
	            				}), new ExtendedAlertDialog.Button(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            					public void onClick(DialogInterface dialog, int which) {
	            					}
	            				}));
	                            break;
	                        case R.id.timeline_options_share:
	                            // Sharing checks for an id of exactly 0. Otherwise it sends a
	                            // plain-text link made of the server URL, the shared-moment path
	                            // and the entry's UUID through the system chooser.
	                            if (entry.getId() == 0) {
	                            	Toast.makeText(getContext(), getContext().getString(R.string.timeline_not_synced), Toast.LENGTH_SHORT).show();
	                            } else {
	
		                            String link = getContext().getString(R.string.server_url) + 
		                            		"/timeline_entries/view_shared_moment/" +
		                            		entry.getUuid();
		
		                            Intent intent = new Intent();
		                            intent.setAction(Intent.ACTION_SEND);
		                            intent.putExtra(Intent.EXTRA_TEXT, link);
		                            intent.setType("text/plain");
		                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                            getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.share)));
	                            }
	                           
	                            break;
	                    }
	                    // Returning false tells PopupMenu the click was not consumed; the chosen
	                    // action has already run by then.
	                    return false;
	                }
	            });

		
	            popupMenu.getMenuInflater().inflate(R.menu.timeline_options_menu, popupMenu.getMenu());
	            
	            // Relies on the menu order in timeline_options_menu: items 0 and 1 are delete and
	            // share, item 2 is report. Own entries hide report; others' entries hide delete and
	            // share.
	            if (entry.getUser().getId() == UserManager.getCurrentUser().getId()) {
	            	popupMenu.getMenu().getItem(2).setVisible(false);
	            } else {
	            	popupMenu.getMenu().getItem(0).setVisible(false);
	            	popupMenu.getMenu().getItem(1).setVisible(false);
	            }
	            
	            popupMenu.show();
			}
        });
        
		// Returns the recycled or newly inflated view, with every listener now replaced for this
		// entry.
		return view;
	}

}
