/*
 * Binds RSS items into guidebook list rows. getView reuses or inflates a row and loads the item's
 * image through the shared ImageLoader. It fills logo, author and link from one of two resource
 * sets, chosen by the feed string. The pubDate is reparsed into a short numeric form, and the
 * description is cut to sixteen words. The feed field is read on every getView call and again when
 * a link is tapped, so setFeed must run before the list is first drawn.
 */
package de.ixbenia.fragments.guidebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.services.rss.domain.RssItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GuidebookItemListAdapter extends ArrayAdapter<RssItem> {

    Activity activity;
    public String feed;

    public GuidebookItemListAdapter(Activity activity, int resource, List<RssItem> objects) {
        super(activity, resource, objects);
        this.activity = activity;
    }

    public void setFeed(String feed) {
        this.feed = feed;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        if (convertView == null) {
            Activity activity = (Activity) getContext();
            // Recycled rows skip inflation. New rows are inflated without a parent, so the list
            // supplies their layout parameters when it attaches them.
            convertView = activity.getLayoutInflater().inflate(R.layout.guidebook_list_item, null);
        }

        // the feed item to show
        final RssItem item = getItem(position);

        // The image view
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.guidebook_list_item_image);
        // Items without an image get an empty view, so a recycled row does not keep the picture
        // of an earlier item.
        if (item.hasImage()) {
            // Loading runs asynchronously. On completion the listener sets the bitmap on the image
            // view captured for this row; start, failure and cancel leave the view unchanged.
            ImageLoader.getInstance().displayImage(item.getImage(), imageView,
                    IxbeNia.getImageLoaderDisplayOptions(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // nop
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // nop
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            imageView.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            // nop
                        }
                    });
        } else {
            // Cancelling first keeps a load still pending for this recycled view from landing
            // after the view was cleared.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
        }


        // The logo view
        final ImageView feedLogoView = (ImageView) convertView.findViewById(R.id.feedLogo);

        // set the feed author
        final TextView feedAuthorView = (TextView) convertView.findViewById(R.id.feedAuthor);

        // set the feed link
        final TextView feedLinkView = (TextView) convertView.findViewById(R.id.feedLink);

        // Only the exact value "roehm" selects the roehm drawable and strings. Any other value
        // uses the launcher icon and the reiter strings.
        if(feed.equals("roehm")) {
            feedLogoView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.roehm));
            feedAuthorView.setText(getContext().getString(R.string.guidebook_feed_author_roehm));
            feedLinkView.setText(getContext().getString(R.string.guidebook_feed_link_roehm));
        }
        else {
            feedLogoView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_launcher));
            feedAuthorView.setText(getContext().getString(R.string.guidebook_feed_author_reiter));
            feedLinkView.setText(getContext().getString(R.string.guidebook_feed_link_reiter));
        }

        // Add onClickListener for link
        feedLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                if(feed.equals("roehm")) {
                    intent.setData(Uri.parse("http://" + getContext().getString(R.string.guidebook_feed_link_roehm)));
                }
                else {
                    intent.setData(Uri.parse("http://" + getContext().getString(R.string.guidebook_feed_link_reiter)));
                }

                activity.startActivity(intent);
            }
        });

        // The title view
        final TextView feedTitle = (TextView) convertView.findViewById(R.id.guidebook_list_item_title);
        feedTitle.setText(item.getTitle());

        // The date view
        final TextView feedDate = (TextView) convertView.findViewById(R.id.guidebook_list_item_date);
        String uglyDate = item.getPubDate();

        // The pattern expects a weekday, day, English month name, year, time and numeric zone.
        // Locale.ENGLISH keeps day and month names parseable when the device uses another
        // language. The kk pattern reads hours 1 to 24.
        SimpleDateFormat inputFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);
        Date parsedDate = null;
        try {
            parsedDate = inputFormat.parse(uglyDate);
            // The output has an unpadded month, a two-digit year and hh as a 12-hour clock with no
            // AM/PM marker, so an hour of 14 prints as 02. Formatting uses the device's default
            // time zone, so the parsed instant is shown in local time.
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.M.yy, hh:mm", Locale.ENGLISH);

            feedDate.setText(outputFormat.format(parsedDate));
        } catch (ParseException e) {
            // nop
            e.printStackTrace();
        }

        // The description view, shortened to the first 16 words
        final TextView feedDescription = (TextView) convertView.findViewById(R.id.guidebook_list_item_description);
        String description = item.getDescription();

        // Splitting is on single spaces, so doubled spaces yield empty entries that count toward
        // the limit. For example, a 20-word text keeps its first 16 words, each followed by a
        // space, then "[...]". A text of 16 words or fewer is shown unchanged.
        String[] words = description.split(" ");
        if(words.length > 16) {
            String finalString = "";
            for(int i=0; i < 16; i++) {
                finalString += words[i] + " ";
            }

            finalString += "[...]";
            description = finalString;
        }
        feedDescription.setText(description);

        return convertView;
    }
}
