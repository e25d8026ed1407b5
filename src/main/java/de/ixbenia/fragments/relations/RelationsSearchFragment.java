/*
 * Shows the user's friend requests, friends and suggestions as groups of an expandable list, with
 * buttons to open search and to invite a phone contact by e-mail. onActivityCreated builds three
 * SearchHeader groups from RelationManager's lists and binds them to a FriendListAdapter. onResume
 * calls update, which empties the suggestions group and asks RelationManager to load relations and
 * suggestions; updateHandler refills all three groups on each reply. The invite button opens the
 * contacts picker, and onActivityResult looks up the contact's e-mail addresses, sends an
 * invitation and reports the outcome in a dialog.
 */
package de.ixbenia.fragments.relations;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.BaseFragmentActivity;
import de.ixbenia.activities.SearchActivity;
import de.ixbenia.adapters.FriendListAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.Relation;
import de.ixbenia.utils.QueryEmailsForContact;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class RelationsSearchFragment extends BaseFragment implements View.OnClickListener {

    /**
     * One group of the expandable list: a plural string resource for its title, a row layout
     * resource for its children, and its own list of relations.
     */
    public static class SearchHeader {
        private List<Relation> children = new ArrayList<Relation>();
        private int stringId;
        private int resourceId;

        public SearchHeader(int stringId, int resourceId, List<Relation> list){
            this.stringId = stringId;
            this.resourceId = resourceId;
            // A null list leaves the group empty.
            if( list != null){
                children.addAll(list);
            }
        }

        public int getStringId() {
            return stringId;
        }
        public int getResourceId() {
            return resourceId;
        }
        /**
         * Replaces the contents in place, so an adapter holding this header sees the new children
         * after notifyDataSetChanged; null empties the group.
         */
        public void setList(List<Relation> list){
            children.clear();
            if(list != null){
                children.addAll(list);
            }
        }

        /**
         * Returns the backing list itself, which update clears directly.
         */
        public List<Relation> getChildren() {
            return children;
        }
    }
    private static final String TAG = "RelationsSearchFragment";
    private static final int CONTACT_PICKER_RESULT = 1001;

    private BaseFragmentActivity activity;

    private FriendListAdapter mFriendListAdapter;

    private ExpandableListView mFriendList;
    private Button mSearchButton;


    private Button mInviteFriendButton;
    /**
     * Ignores the message and rebuilds all three groups from RelationManager's current lists, so
     * replies to loadRelations and loadSuggestions are handled alike and their order does not
     * matter. It depends on requests, friends, suggestions and mFriendListAdapter being set in
     * onActivityCreated first.
     */
    private Handler updateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {


            requests.setList(RelationManager.getReceivedRelations());
            friends.setList(RelationManager.getAcceptedRelations());
            suggestions.setList(RelationManager.getSuggestedRelations());

            mFriendListAdapter.notifyDataSetChanged();

            return true;
        }
    });
    /**
     * Assigned in onActivityCreated; update and updateHandler both use them.
     */
    private SearchHeader requests;
    private SearchHeader friends;
    private SearchHeader suggestions;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // The host activity must be a BaseFragmentActivity, or this cast throws
        // ClassCastException.
        activity = (BaseFragmentActivity) getLifecycleActivity();



        mFriendList = (ExpandableListView) getView().findViewById(R.id.friend_list);

        //set the indicator to the right side of View:
        if (Build.VERSION.SDK_INT < 18)
            mFriendList.setIndicatorBounds(mFriendList.getWidth() - IxbeNia.dpToPx(20), mFriendList.getWidth());
        else
            mFriendList.setIndicatorBoundsRelative(mFriendList.getWidth() - IxbeNia.dpToPx(20), mFriendList.getWidth());


        List<SearchHeader> headerList = new ArrayList<SearchHeader>();


        requests = new SearchHeader(R.plurals.friend_requests, R.layout.friend_list_request_entry, RelationManager.getReceivedRelations());
        friends = new SearchHeader(R.plurals.friends, R.layout.friend_list_entry, RelationManager.getAcceptedRelations());
        // Suggestions start empty and are filled only by updateHandler.
        suggestions = new SearchHeader(R.plurals.friend_suggestions, R.layout.friend_list_suggestion_entry, null);

        headerList.add(requests);
        headerList.add(friends);
        headerList.add(suggestions);

        // headerList holds requests, friends, suggestions in that order, and the adapter also gets
        // the list view.
        mFriendListAdapter = new FriendListAdapter(activity, R.layout.friend_list_entry, headerList, mFriendList);
        mFriendList.setAdapter(mFriendListAdapter);


        mSearchButton = (Button) getView().findViewById(R.id.search_friends_btn);
        mSearchButton.setOnClickListener(this);

        mInviteFriendButton = (Button) getView().findViewById(R.id.invite_friend_btn);
        mInviteFriendButton.setOnClickListener(this);
    }

    /**
     * Offline, it only shows a toast; with no current user it does nothing.
     */
    public void update() {
        if (!IxbeNia.isConnected()) {
            Toast.makeText(getLifecycleActivity(), activity.getString(R.string.no_connection_friendslist_cant_be_loaded), Toast.LENGTH_SHORT).show();
            return;
        }
        if (UserManager.getCurrentUser() == null) {
            return;
        }

        // Suggestions are emptied before loading, while requests and friends keep their old rows
        // until updateHandler replaces them.
        suggestions.getChildren().clear();
        mFriendListAdapter.notifyDataSetChanged();


        // Both loads are given updateHandler, which rebuilds every group on each reply.
        RelationManager.loadRelations(updateHandler);
        RelationManager.loadSuggestions(updateHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, including after returning from SearchActivity or
        // the contact picker.
        update();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.relations_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.timeline_activity_search_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the profile overlay when it is visible and consumes the event;
        // otherwise the base class handles it.
        if (item.getItemId() == android.R.id.home) {
            if (((BaseFragmentActivity) getLifecycleActivity()).isProfileOverlayVisible()) {
                ((BaseFragmentActivity) getLifecycleActivity()).hideProfileOverlay();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, told apart by view id.
        switch (v.getId()) {
            case R.id.search_friends_btn:
                Intent searchIntent = new Intent(getLifecycleActivity(), SearchActivity.class);
                startActivity(searchIntent);
                getLifecycleActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;
            case R.id.invite_friend_btn:
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                // The fragment's own startActivityForResult delivers the picked contact back to
                // this fragment's onActivityResult with CONTACT_PICKER_RESULT.
                this.startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled picker or any non-OK result only logs a warning.
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case CONTACT_PICKER_RESULT:
                    // A what of 200 shows the success dialog; any other value shows the failure
                    // dialog, and both have an Ok button whose listener does nothing.
                    final Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if (message.what == 200) {
                                ExtendedAlertDialog.alert(mActivity, R.string.invitation_success_title, R.string.invitation_success_text,
                                        new ExtendedAlertDialog.Button("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        }), null);
                            } else {

                                ExtendedAlertDialog.alert(mActivity, R.string.invitation_failed_title, R.string.invitation_failed_text,
                                        new ExtendedAlertDialog.Button("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        }), null);
                            }
                            return true;
                        }
                    });


                    // The last path segment of the picked contact's URI is what
                    // QueryEmailsForContact.query is given to look up addresses.
                    Uri contactData = data.getData();
                    List<String> emails = QueryEmailsForContact.query(getLifecycleActivity(), contactData.getLastPathSegment());

                    // No address: nothing is sent and no dialog appears; one address: it is
                    // invited directly; two or more: the user chooses one.
                    if (emails.size() > 0) {
                        if (emails.size() >= 2) {
                            // For a contact with three addresses the dialog lists all three, and
                            // the chosen text is passed to sendInvitation.
                            Utils.showSelectionDialog(getLifecycleActivity(), getLifecycleActivity().getString(R.string.choose_contact_email_title), emails, 0, new Utils.SelectionPickerCallback() {
                                @Override
                                public void onSelected(int selectedItem, String selectedText) {
                                    RelationManager.sendInvitation(selectedText, handler);
                                }
                            });
                        } else {
                            RelationManager.sendInvitation(emails.get(0), handler);
                        }
                    }
                    break;

            }
        } else {
            Log.w(TAG, "Warning: activity result not ok");
        }
    }


}
