/*
 * Shows and edits one horse's profile as a parallax list of typed field rows below a header image.
 * setHorse may run before or after the view exists: mIsReady defers filling until
 * onActivityCreated, and every refill clears the adapter before populateData adds rows. The edit
 * menu item turns on adapter edit mode and starts a contextual action bar; ending it saves and
 * uploads the horse unless the name is empty. In edit mode, tapping the header image leads through
 * picker, cropper and onActivityResult to a new square Image record for the horse.
 */
package de.ixbenia.fragments.horse;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.adapters.HorseProfileAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.Horse;
import de.ixbenia.model.Image;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.ImageManager;
import de.ixbenia.utils.ActivityCaller;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.utils.ImageUtils;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;
import de.ixbenia.views.ParallaxListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HorseFragment extends BaseFragment implements View.OnClickListener {

    private ParallaxListView mListView;
    private View mHeader;
    private ImageView mImageView;
    private Horse mHorse;
    private List<HorseProfileAdapter.Field> mFieldList = new ArrayList<HorseProfileAdapter.Field>();
    /**
     * Becomes true once the list and adapter exist. Before that, setHorse only stores the horse.
     */
    private boolean mIsReady = false;
    private HorseProfileAdapter mListAdapter;
    /**
     * Request codes for the image picker and cropper, matched in onActivityResult.
     */
    private final static int SELECT_ENTRY_PICTURE = 1;
    private final static int CROP_ENTRY_PICTURE = 2;
    private final static int SELECT_HORSE_PICTURE = 4;
    private final static int CROP_HORSE_PICTURE = 8;
    public static final String tmpFileName = "ra_temp_timeline_photo.tmp";

    private static final String TAG = "HorseFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        {
            mListView = (ParallaxListView) getView().findViewById(R.id.horse_profile);

            // The header is inflated without a parent and added as the list header. Its image
            // serves as the parallax image and as the tap target for changing the photo, starting
            // with the timeline_header placeholder.
            mHeader = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.listview_header, null);
            mImageView = (ImageView) mHeader.findViewById(R.id.layout_header_image);
            mImageView.setImageResource(R.drawable.timeline_header);
            mImageView.setClickable(true);
            mImageView.setOnClickListener(this);

            mListView.addHeaderView(mHeader);
            mListView.setParallaxImageView(mImageView);

            mListAdapter = new HorseProfileAdapter(getLifecycleActivity(), 0, mFieldList, mListView);
            mListAdapter.setHorse(mHorse);
            mListView.setAdapter(mListAdapter);
        }

        mIsReady = true;
        // A horse set before the view existed is displayed now.
        if (mHorse != null) {
            populateData();
            setHorseImage();
        }

        setHasOptionsMenu(true);


        IxbeNia application = (IxbeNia) getLifecycleActivity().getApplication();
        if (!application.isOptOutAnalytics()) {
            Tracker t = application.getDefaultTracker();
            t.setScreenName("Horse Screen");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.horse_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.horse_fragment, container, false);
    }

    /**
     * Before onActivityCreated only the reference is kept. Afterwards the rows are cleared and
     * rebuilt and the header image reloaded, so repeated calls never duplicate rows.
     */
    public void setHorse(Horse horse) {
        mHorse = horse;
        if (mIsReady) {
            mListAdapter.clear();
            populateData();
            setHorseImage();
        }
    }

    // Called when action bar item is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit starts the contextual action mode and puts the adapter in edit mode; saving happens
        // when that mode ends.
        if (item.getItemId() == R.id.action_edit) {
            mActivity.startActionMode(mActionModeCallback);
            mListAdapter.setEditMode(true);
            return true;

        } else if (item.getItemId() == R.id.action_delete) {
            // Deletion asks for confirmation first. Confirming marks the horse deleted through
            // HorseManager and returns to the timeline through TimelineActivity's instance; cancel
            // does nothing.
            ExtendedAlertDialog.alert(getLifecycleActivity(),
                    getString(R.string.warning),
                    getString(R.string.delete_horse_warning_message),
                    new ExtendedAlertDialog.Button(getString(R.string.delete_horse),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HorseManager.setHorseAsDeleted(mHorse);
                                    TimelineActivity.getInstance().showTimelineWithMenu();

                                }
                            }),
                    new ExtendedAlertDialog.Button(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nop
                        }
                    }));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds ten rows in fixed order: name as title, age, gender, horse type, race, height, weight,
     * insurance, insurance number and life number. Each row carries a label or hint string and the
     * horse's current value. Rows are appended without clearing, so each caller clears the adapter
     * first, and mHorse must be set.
     */
    public void populateData() {
        mListAdapter.add(new HorseProfileAdapter.TitleField(mHorse.getName(), getString(R.string.set_name), ""));
        mListAdapter.add(new HorseProfileAdapter.DateField(getLifecycleActivity(), getString(R.string.age), getString(R.string.set_age), mHorse.getAge()));
        mListAdapter.add(new HorseProfileAdapter.GenderField(getLifecycleActivity(), getString(R.string.gender), getString(R.string.pick_gender), mHorse.getGenderTypeAsString(getContext())));
        mListAdapter.add(new HorseProfileAdapter.TypeField(getLifecycleActivity(), getString(R.string.horse_type), getString(R.string.pick_horse_type), mHorse.getHorseTypeAsString(getLifecycleActivity())));
        mListAdapter.add(new HorseProfileAdapter.Field(getString(R.string.race), getString(R.string.set_race), mHorse.getRace()));
        mListAdapter.add(new HorseProfileAdapter.HeightField(getString(R.string.horse_height), getString(R.string.set_horse_height), mHorse.getHeightAsString()));
        mListAdapter.add(new HorseProfileAdapter.WeightField(getString(R.string.horse_weight), getString(R.string.set_horse_weight), mHorse.getWeightAsString()));
        mListAdapter.add(new HorseProfileAdapter.Field(getString(R.string.insurance), getString(R.string.pick_insurance), mHorse.getInsurance()));
        mListAdapter.add(new HorseProfileAdapter.Field(getString(R.string.insurance_number), getString(R.string.set_insurance_number), mHorse.getInsuranceNumber()));
        mListAdapter.add(new HorseProfileAdapter.Field(getString(R.string.life_number), getString(R.string.set_life_number), mHorse.getLifeNumber()));
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * The placeholder is set first so a horse without an image does not keep the previous horse's
     * picture. When an image exists, ImageLoader replaces the placeholder asynchronously with the
     * file named by FileUtils.generateRetinaImageFileName.
     */
    private void setHorseImage() {
        Image image = mHorse.getImage();
        mImageView.setImageResource(R.drawable.timeline_header);

        if (image != null) {
            //load the image
            ImageLoader.getInstance().displayImage(FileUtils.generateRetinaImageFileName(image, true), mImageView);
        }
    }

    /**
     * The photo dialog opens only when the header image is tapped while the adapter is in edit
     * mode; any other tap is ignored.
     */
    @Override
    public void onClick(View v) {
        //if in edit mode
        if ((v.getId() == mImageView.getId()) && mListAdapter.isEditMode()) {
            final FragmentActivity activity = getLifecycleActivity();
            ExtendedAlertDialog.alert(activity,
                    R.string.set_your_horse_photo,
                    R.string.set_horse_photo,
                    new ExtendedAlertDialog.Button(activity,
                            R.string.change_photo,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    setHorsePhoto();
                                }
                            }),
                    new ExtendedAlertDialog.Button(activity, R.string.cancel,
                            null));
        }
    }

    /**
     * Starts the picker with SELECT_HORSE_PICTURE; its answer comes back through onActivityResult.
     */
    private void setHorsePhoto() {
        ImageUtils.showImagePickerActivity(new ActivityCaller(this), SELECT_HORSE_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //if the activity is cancelled, do not try to save a picture
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        // A pick can return under the cropper library's chooser code or under
        // SELECT_HORSE_PICTURE. Both cases open the cropper with CROP_HORSE_PICTURE, and the crop
        // result returns under the library's crop code.
        switch (requestCode) {

            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE :
                if(resultCode == Activity.RESULT_OK) {
                    // The picked URI is stored in the static ImageUtils.CURRENT_URI before the
                    // crop activity starts.
                    ImageUtils.CURRENT_URI = CropImage.getPickImageResultUri(getContext(), data);
                    ImageUtils.showCropActivity(new ActivityCaller(this), CROP_HORSE_PICTURE);
                }
                break;

            case SELECT_HORSE_PICTURE:
                ImageUtils.showCropActivity(new ActivityCaller(this), CROP_HORSE_PICTURE);
                break;

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE :
                // Crop results are handled here only when ImageUtils.CURRENT_RESULT_CODE equals
                // CROP_HORSE_PICTURE; other values go straight to the super call.
                if(ImageUtils.CURRENT_RESULT_CODE == CROP_HORSE_PICTURE) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == Activity.RESULT_OK) {
                        Uri resultUri = result.getUri();
                        ImageUtils.deleteTempFile();

                        File f = new File(resultUri.getPath());

                        if (f.exists()) {
                            // If the header image view is gone, a detached header is inflated so
                            // the decoded bitmap still has a view to be set on.
                            if (mImageView == null) {
                                if (mHeader == null)
                                    mHeader = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.listview_header, null);
                                mImageView = (ImageView) mHeader.findViewById(R.id.layout_header_image);
                            }

                            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                            mImageView.setImageBitmap(bitmap);

                            //the image
                            Image image = new Image();
                            // A fresh image UUID is linked to the horse. A single client UUID
                            // fills all four client and name fields of the image.
                            image.setUuid(Utils.generateUUID());
                            mHorse.setImageUUID(image.getUuid());

                            String clientUUID = Utils.generateUUID();
                            image.setImageRetinaClientUUID(clientUUID);
                            image.setImageSmallClientUUID(clientUUID);
                            image.setImageRetina(clientUUID);
                            image.setImageSmall(clientUUID);

                            // An aspect ratio of 1.0 records the cropped image as square.
                            image.setAspectRatio(1.0f);
                            ImageManager.add(image);

                            //rename f to the client uuid
                            FileUtils.renameFile(IxbeNia.getImageCachePath(), FileUtils.extractFileName(f.getAbsolutePath()),
                                    clientUUID + ".jpg");

                            // Saving the horse persists its new image UUID. The Image was already
                            // stored through ImageManager.add, and the cropped file was renamed to
                            // clientUUID + ".jpg" in the image cache path.
                            HorseManager.update(mHorse);

                        } else {
                            // When the cropped file does not exist, only a sorry dialog appears
                            // and the horse is left unchanged.
                            ExtendedAlertDialog.alert(mActivity, mActivity
                                            .getString(R.string.alert_dialog_sorry_title),
                                    mActivity
                                            .getString(R.string.photo_could_not_be_selected),
                                    null, null);

                        }

                    }
                }
                break;
        }
        // Reached for every result except cancelled ones, which return early above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    //
    //  Contextual Action Bar (EditMode)
    //

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Entering edit mode inflates edit_options. If the horse still has the default name, the
        // name is emptied and the rows are rebuilt, so the user starts from a blank name.
        // Navigation in TimelineActivity stays locked until the mode ends.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.edit_options, menu);
            mode.setTitle(R.string.edit);
            //If default name "Mein Pferd", reset name
            if (mHorse.getName().equalsIgnoreCase("Mein Pferd")) {
                mHorse.setName("");
                mListAdapter.clear();
                populateData();
            }
            ((TimelineActivity) mActivity).lockNavigation();
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No action item is handled here, so every click returns false.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A null or empty name blocks saving. The dialog's Ok restarts edit mode and the
            // action mode, and the method returns before rows, keyboard, navigation or the server
            // are touched.
            if (mHorse.getName() == null || mHorse.getName().length() == 0) {
                ExtendedAlertDialog.alert(mActivity,
                        "Bitte gib einen Namen für dein Pferd an.",
                        null,
                        new ExtendedAlertDialog.Button("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mListAdapter.setEditMode(true);
                                        mActivity.startActionMode(mActionModeCallback);
                                    }
                                }),
                        null);
                return;
            }
            // Rows are rebuilt from mHorse so the list shows the values after editing, then the
            // adapter leaves edit mode.
            mListAdapter.clear();
            populateData();
            mListAdapter.setEditMode(false);

            //close the keyboard
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null && mActivity != null && mActivity.getCurrentFocus() != null &&
                    mActivity.getCurrentFocus().getWindowToken() != null)
                imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);

            // The menu update and navigation unlock need the TimelineActivity host, the same cast
            // used to lock navigation when edit mode starts.
            if (mActivity != null) {
                ((TimelineActivity) mActivity).updateMenue();
                ((TimelineActivity) mActivity).unlockNavigation();
            }

            // The horse is marked unsynced before the local update so that the stored record
            // carries the flag. The upload then starts right away.
            mHorse.setSynced(false);
            HorseManager.update(mHorse);
            HorseManager.uploadHorseToServer(mHorse);
        }
    };
}
