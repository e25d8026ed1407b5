/*
 * Shows a menu of six info buttons and, when one is tapped, opens InfoDetailActivity with a file
 * name and a title chosen for that button. onCreateView inflates the layout. onActivityCreated
 * then looks up the buttons and registers this fragment as the single click listener for all of
 * them. onClick maps the tapped view id to a file/title pair, which showDetailActivity passes on.
 */
package de.ixbenia.fragments.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.ixbenia.R;
import de.ixbenia.activities.InfoDetailActivity;
import de.ixbenia.fragments.BaseFragment;

public class InfoFragment extends BaseFragment implements View.OnClickListener {

    private Button mCommon;
    private Button mOffline;
    private Button mRoutes;
    private Button mAbout;
    private Button mPrivacy;
    private Button mUsage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The buttons are looked up through the host activity instead of getView(). This finds
        // them because the layout returned by onCreateView is already in place when
        // onActivityCreated runs.
        mCommon = (Button) getLifecycleActivity().findViewById(R.id.common_questions);
        mOffline = (Button) getLifecycleActivity().findViewById(R.id.offline_usage);
        mRoutes = (Button) getLifecycleActivity().findViewById(R.id.routes);
        mAbout = (Button) getLifecycleActivity().findViewById(R.id.about);
        mPrivacy = (Button) getLifecycleActivity().findViewById(R.id.terms_of_privacy);
        mUsage = (Button) getLifecycleActivity().findViewById(R.id.terms_of_usage);

        mCommon.setOnClickListener(this);
        mOffline.setOnClickListener(this);
        mRoutes.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        mPrivacy.setOnClickListener(this);
        mUsage.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        // Each id selects a file name and a title. The privacy and usage titles come from string
        // resources; the other four are fixed text. An id not listed here falls to default and
        // opens nothing.
        switch (v.getId()) {
            case R.id.common_questions:
                showDetailActivity("faq.html", "FAQ");
                break;
            case R.id.offline_usage:
                showDetailActivity("offline.html", "Offline Nutzung");
                break;
            case R.id.routes:
                showDetailActivity("routes.html", "Routen");
                break;
            case R.id.about:
                showDetailActivity("impressum", "Über");
                break;
            case R.id.terms_of_privacy:
                showDetailActivity("licence", mActivity.getString(R.string.data_privacy));
                break;
            case R.id.terms_of_usage:
                showDetailActivity("terms", mActivity.getString(R.string.terms_of_use));
                break;

            default:
                break;
        }
    }

    private void showDetailActivity(String file, String title) {
        // The file and title travel as Intent extras under the keys "file" and "title", so the
        // receiving screen must read exactly those keys. The slide animation is set right after
        // startActivity so that it applies to this transition.
        Intent intent = new Intent(this.mActivity, InfoDetailActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("title", title);
        this.mActivity.startActivity(intent);
        this.mActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
