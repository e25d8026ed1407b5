/*
 * Shows one timeline entry as a header above its comment list, with author, time, text or image, a
 * grid of up to eight likes and a like button, plus a field for posting a new comment. setEntry
 * must be called before onActivityCreated, which builds the header, loads likes and comments from
 * LikeManager and CommentManager into two adapters and wires up the buttons. Sending a comment
 * hands mCommentHandler to CommentManager.comment, and the like button hands mLikesHandler to the
 * host activity's likes overlay. When either handler runs on the main thread, it reloads its list
 * from the manager and refreshes its adapter. showOwnLike picks the like button image from the
 * current user's like value, both at start and after each like refresh.
 */
package de.ixbenia.fragments.timeline;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.activities.FriendsTimelineActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.adapters.CommentsAdapter;
import de.ixbenia.adapters.LikeOverlayAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.CommentManager;
import de.ixbenia.model.manager.LikeManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.timeline.TimelineCommentObject;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.timeline.TimelineImageObject;
import de.ixbenia.model.timeline.TimelineLikeObject;
import de.ixbenia.model.timeline.TimelineObject;
import de.ixbenia.model.timeline.TimelineTextObject;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.List;

public class ShowCommentsFragment extends BaseFragment {

    private final String TAG = ShowCommentsFragment.class.getSimpleName();

    private TimelineEntry mEntry;

    private ListView mCommentList;

    private CommentsAdapter commentsAdapter;

    /**
     * Caps how many likes are fetched for the header grid, both at the first load and on each
     * refresh through mLikesHandler.
     */
    private final int MAX_LIKES = 8;

    private LikeOverlayAdapter likeOverlayAdapter;

    private ImageView mBtnLike;

    /**
     * Bound to the main looper, so adapter changes happen on the UI thread whichever thread sends
     * the message. The message content is ignored: the full comment list for the entry is fetched
     * again and replaces the adapter's contents.
     */
    private final Handler mCommentHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            List<TimelineCommentObject> comments = CommentManager.findByEntryId(mEntry.getId());
            commentsAdapter.clear();
            commentsAdapter.addAll(comments);
            commentsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Images for the like button, indexed by the current user's like value in showOwnLike. Index 0
     * is used when the user has no like, and a like value of 3 shows like_3.
     */
    private int[] likeSmileys = {
            R.drawable.like_0,
            R.drawable.like_1,
            R.drawable.like_2,
            R.drawable.like_3,
            R.drawable.like_4,
            R.drawable.like_5
    };

    /**
     * Refreshes the like grid the same way mCommentHandler refreshes comments. It then updates the
     * like button, since the user's own like may have changed in the overlay that triggered it.
     */
    private final Handler mLikesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            List<TimelineLikeObject> likes = LikeManager.findByEntryId(mEntry.getId(), MAX_LIKES);
            likeOverlayAdapter.clear();
            likeOverlayAdapter.addAll(likes);
            likeOverlayAdapter.notifyDataSetChanged();

            showOwnLike();
        }
    };

    /**
     * Must be called before onActivityCreated. Otherwise that method returns early and builds
     * neither the header nor the adapters, and the handlers and showOwnLike have nothing to work
     * on.
     */
    public void setEntry(TimelineEntry entry) {
        this.mEntry = entry;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_show_comments, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mEntry == null) {
            return;
        }

        final User user = mEntry.getUser();
        Profile profile = user.getProfile();

        LayoutInflater li = LayoutInflater.from(getLifecycleActivity());
        // Inflated without a parent because it is attached as a list header. It is added before
        // setAdapter is called further down, which is the order older Android versions require for
        // ListView headers.
        View headerView = li.inflate(R.layout.timeline_show_comments_header, null);

        final ImageView userImage = (ImageView) headerView.findViewById(R.id.user_image);
        ImageView premiumIcon = (ImageView) headerView.findViewById(R.id.premium_icon);
        final ImageView postImage = (ImageView) headerView.findViewById(R.id.post_image);
        TextView nameLabel = (TextView) headerView.findViewById(R.id.user_name_label);
        TextView timeLabel = (TextView) headerView.findViewById(R.id.time_when);
        final TextView postText = (TextView) headerView.findViewById(R.id.timeline_text);

        GridView likeGrid = (GridView) headerView.findViewById(R.id.like_grid_values);

        mCommentList = (ListView) (this.getView().findViewById(R.id.comment_list));
        mCommentList.addHeaderView(headerView);

        postImage.setImageBitmap(null);

        nameLabel.setText(profile.getFirstName() + " " + profile.getLastName());
        timeLabel.setText(mEntry.getTimeBetween());
        userImage.setImageResource(R.drawable.avatar_dummy);

        // A premium status of 1 shows the icon. Any other value hides it with INVISIBLE, which
        // keeps its space in the layout.
        if (profile.getPremiumStatus() == 1) {
            premiumIcon.setVisibility(View.VISIBLE);
        } else {
            premiumIcon.setVisibility(View.INVISIBLE);
        }

        // The remote avatar is loaded only when a small profile image exists; otherwise the dummy
        // avatar set above stays. The tap listener opens the author's profile overlay in whichever
        // of the two timeline activities hosts the fragment.
        if (profile != null && profile.getProfileImage() != null && profile.getProfileImage().getImageSmall() != null) {

            if (getLifecycleActivity() instanceof TimelineActivity) {
                userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mActivity instanceof TimelineActivity) {
                            ((TimelineActivity) mActivity).showUserProfileOverlay(user);
                        } else if (mActivity instanceof FriendsTimelineActivity) {
                            ((FriendsTimelineActivity) mActivity).showUserProfileOverlay(user);
                        }
                    }
                });
            }

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(FileUtils.generateSmallImageFileName(profile.getProfileImage(), true), userImage);
        }

        // Picks the detail object that matches the entry type; an unknown type leaves it null.
        TimelineObject entryDetail = null;
        switch (mEntry.getTimelineTypeId()) {
            case TimelineEntry.TYPE_ID_TEXT:
                entryDetail = mEntry.getTextObject();
                break;
            case TimelineEntry.TYPE_ID_IMAGE:
                entryDetail = mEntry.getImageObject();
                break;
            case TimelineEntry.TYPE_ID_ROUTE:
                entryDetail = mEntry.getRouteObject();
                break;
        }

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Only text and image entries are rendered here. For a route entry, or any other type, the
        // post views keep their layout defaults.
        switch (mEntry.getTimelineTypeId()) {
            case TimelineEntry.TYPE_ID_TEXT:
                TimelineTextObject textObject = (TimelineTextObject) entryDetail;

                postImage.setVisibility(View.GONE);
                postText.setText(textObject.getText());
                break;
            case TimelineEntry.TYPE_ID_IMAGE:
                final TimelineImageObject imageObject = (TimelineImageObject) entryDetail;
                if (imageObject != null && imageObject.getImage() != null && imageObject.getImage().getImageRetina() != null) {
                    // Runs before the first draw, once the view has its width. It sets the image
                    // height to width times aspect ratio, so a width of 1080 and a ratio of 0.75
                    // give 810. It then removes itself, so the height is set only once.
                    postImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {

                            if (imageObject.getImage().getImageRetina() == null) {
                                return false;
                            }

                            postImage.getViewTreeObserver().removeOnPreDrawListener(this);
                            postImage.setVisibility(View.VISIBLE);
                            postImage.setBackgroundColor(Color.LTGRAY);

                            int finalHeight = (int) (postImage.getWidth() * imageObject.getImage().getAspectRatio());
                            ViewGroup.LayoutParams layoutParams = postImage.getLayoutParams();
                            layoutParams.height = finalHeight;

                            postImage.setLayoutParams(layoutParams);

                            return true;
                        }
                    });

                    imageObject.getImage().getImageRetina();

                    postImage.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(FileUtils.generateRetinaImageFileName(imageObject.getImage(), true),
                            postImage);
                    postText.setText(imageObject.getText());
                } else {
                    // Without image data the placeholder is shown, and the caption is still set
                    // when the image object exists.
                    postImage.setVisibility(View.VISIBLE);
                    postImage.setImageResource(R.drawable.unknown);
                    if (imageObject != null) {
                        postText.setText(imageObject.getText());
                    }
                }
                break;
        }

        // Opens the host activity's likes overlay, which receives mLikesHandler to report changes
        // back to this fragment.
        mBtnLike = (ImageView) headerView.findViewById(R.id.btn_like);
        mBtnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity instanceof TimelineActivity) {
                    ((TimelineActivity) mActivity).showLightLikesOverlay(mEntry, mLikesHandler);
                } else if (mActivity instanceof FriendsTimelineActivity) {
                    ((FriendsTimelineActivity) mActivity).showLightLikesOverlay(mEntry, mLikesHandler);
                }
            }
        });

        // Initial load of likes and comments. Later updates arrive only through the two handlers.
        List<TimelineLikeObject> likeObjects = LikeManager.findByEntryId(mEntry.getId(), MAX_LIKES);
        likeOverlayAdapter = new LikeOverlayAdapter(getLifecycleActivity(), R.layout.like_overlay_item, likeObjects);
        likeGrid.setAdapter(likeOverlayAdapter);
        likeOverlayAdapter.notifyDataSetChanged();

        List<TimelineCommentObject> comments = CommentManager.findByEntryId(mEntry.getId());
        commentsAdapter = new CommentsAdapter(getLifecycleActivity(), R.layout.timeline_comments_item, comments);
        mCommentList.setAdapter(commentsAdapter);

        commentsAdapter.notifyDataSetChanged();

        showOwnLike();

        final EditText editText = (EditText) this.getView().findViewById(R.id.comment_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Sends only text with visible characters: "  " trims to an empty string and shows the
        // information alert instead.
        ImageView btnSend = (ImageView) this.getView().findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                if (text.trim().length() > 0) {
                    // The comment is sent together with mCommentHandler, which reloads the list
                    // when it runs. The field is cleared right away without waiting for that
                    // reload.
                    CommentManager.comment(mEntry, text, mCommentHandler);
                    editText.setText("");
                    // Posted so the scroll runs after the current click is handled. getCount
                    // includes the header row, so the selection targets the end of the list.
                    mCommentList.post(new Runnable() {
                        @Override
                        public void run() {
                            mCommentList.setSelection(mCommentList.getCount());
                        }
                    });

                    // Hides the soft keyboard opened by the comment field once the comment has
                    // been sent.
                    InputMethodManager imm = (InputMethodManager) getLifecycleActivity().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                } else {
                    ExtendedAlertDialog.alert(getLifecycleActivity(),
                            getString(R.string.alert_dialog_title_information), getString(R.string.enter_text_please),
                            null, null);
                }
            }
        });
    }

    /**
     * Asks LikeManager for the current user's like on this entry and shows the matching image,
     * falling back to value 0 when there is none. It needs both mEntry and mBtnLike, so it only
     * works once onActivityCreated has passed its null check and found the button.
     */
    private void showOwnLike() {
        TimelineLikeObject like = LikeManager.getUserLikeValue(mEntry.getId(), UserManager.getCurrentUser().getId(), false);
        int currentValue = 0;
        if (like != null) {
            currentValue = like.getLikeValue();
        }
        mBtnLike.setImageResource(likeSmileys[currentValue]);
    }
}
