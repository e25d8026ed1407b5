/*
 * Binds each RSS item to a list row. It reuses or inflates the row view, loads the item's image
 * asynchronously through the shared ImageLoader, and fills in the title, publication date and
 * description. The date is parsed with the pattern "EEE, dd MMM yyyy kk:mm:ss Z" and shown as a
 * span relative to now through Utils.timeBetween. If the date does not parse, the raw string is
 * shown instead.
 */
package de.ixbenia.adapters.rss;

import android.app.Activity;
import android.graphics.Bitmap;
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
import de.ixbenia.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RssItemListAdapter extends ArrayAdapter<RssItem> {

    public RssItemListAdapter(Activity activity, int layoutRessourceId, List<RssItem> items) {
        super(activity, layoutRessourceId, items);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a fresh row is inflated; a recycled convertView is rebound below, so every
            // field in it must be overwritten for each item, including the image.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.rss_list_item, null);
        }

        final RssItem currentRssItem = getItem(position);
        final ImageView imageView = convertView.findViewById(R.id.rss_list_item_image);
        // Items without an image clear the view and cancel any load still pending for it.
        if (!currentRssItem.hasImage()) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
        } else {
            // The listener puts the bitmap on the captured view once loading completes; start,
            // failure and cancellation leave the view as it was.
            ImageLoader.getInstance().displayImage(currentRssItem.getImage(), imageView, IxbeNia.getImageLoaderDisplayOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

        ((TextView) convertView.findViewById(R.id.rss_list_item_title)).setText(currentRssItem.getTitle());
        TextView dateTimeTextView = convertView.findViewById(R.id.rss_list_item_date);
        String nowDate = currentRssItem.getPubDate();
        // kk is the 1-24 hour field, and Locale.ENGLISH keeps day and month names parseable
        // whatever the device language is.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);
        try {
            Date date = df.parse(nowDate);
            // On success the shown text is replaced by the span between now and the publication
            // date, as Utils.timeBetween formats it.
            nowDate = Utils.timeBetween(getContext().getResources(), new Date(), date);
        } catch (ParseException e) {
            // layout it "as is"
        }
        dateTimeTextView.setText(nowDate);
        TextView description = convertView.findViewById(R.id.rss_list_item_description);
        description.setText(currentRssItem.getDescription());
        return convertView;
    }

}
