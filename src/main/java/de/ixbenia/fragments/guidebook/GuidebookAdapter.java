/*
 * Shows guidebook entries in a RecyclerView, one row each with name, description and icon. Tapping
 * a row opens GuidebookFeedFragment in the content frame. The row's position is passed as its
 * "rss_feed" argument, so list order decides which feed opens. The replace transaction is added to
 * the back stack, so Back returns to the list.
 */
package de.ixbenia.fragments.guidebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.ixbenia.R;
import de.ixbenia.activities.TimelineActivity;

import java.util.ArrayList;

public class GuidebookAdapter extends RecyclerView.Adapter<GuidebookAdapter.MyViewHolder> {

    private ArrayList<GuidebookEntry> mDataset;

    /**
     * Looks up the row's views once when the holder is created, so binding only sets their
     * content.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView textViewName;
        TextView textViewVersion;
        ImageView imageViewIcon;
        TextView  newBadge;

        public MyViewHolder(View itemView) {
            super(itemView);

            this.textViewName = (TextView) itemView.findViewById(R.id.textViewName);
            this.textViewVersion = (TextView) itemView.findViewById(R.id.textViewVersion);
            this.imageViewIcon = (ImageView) itemView.findViewById(R.id.imageView);
            this.newBadge = (TextView) itemView.findViewById(R.id.feedNewBadge);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the adapter to be hosted in TimelineActivity; any other
                    // context throws ClassCastException on tap.
                    TimelineActivity timelineActivity = (TimelineActivity) v.getContext();
                    // The position read at tap time is the index GuidebookFeedFragment switches
                    // on. For example, tapping the second row gives 1, the feeding feed, in the
                    // order GuidebookFragment builds the list.
                    int position = getAdapterPosition();
                    Fragment fragment= new GuidebookFeedFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("rss_feed", position);
                    //give your fragment an argument
                    fragment.setArguments(bundle);
                    timelineActivity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("guidebook_rss").commit();
                }
            });
        }
    }

    /**
     * Stores the caller's list itself, not a copy, so getItemCount and binding always read its
     * current contents.
     */
    public GuidebookAdapter(ArrayList<GuidebookEntry> data) {
        this.mDataset = data;
    }

    @Override
    public GuidebookAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.guidebook_entry, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int listPosition) {
        TextView textViewName = holder.textViewName;
        TextView textViewVersion = holder.textViewVersion;
        ImageView imageView = holder.imageViewIcon;
        TextView newBadge = holder.newBadge;

        textViewName.setText(mDataset.get(listPosition).getName());
        textViewVersion.setText(mDataset.get(listPosition).getDescr());
        // getImage must return a drawable resource id, since it is passed straight to
        // setImageResource.
        imageView.setImageResource(mDataset.get(listPosition).getImage());

        // Only position 1 sets the badge visible; binding any other position leaves the badge's
        // visibility untouched.
        if(listPosition == 1)
            newBadge.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
