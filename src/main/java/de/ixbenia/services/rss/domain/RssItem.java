/*
 * Holds one feed entry and derives a picture and plain text from its HTML. setDescription takes
 * the first img src from the description as the image, strips img tags and converts the rest to
 * text. setContent looks for an image only when none is set yet, so calling setDescription first
 * makes its picture win. setImage skips any URL containing "smilie".
 */
package de.ixbenia.services.rss.domain;

import android.text.Html;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RssItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mTitle;
    private String mDescription;
    private String mDate;
    private String mLink;
    private String mAuthor;
    private String mImage;

    private static final String mImageFindPattern1 = "<img .*?</img>";
    private static final String mImageFindPattern2 = "<img .*?>";
    /**
     * Captures the src value of an img tag in either quote style. For example, <img class="a"
     * src='p.jpg'> gives group 1 "p.jpg".
     */
    private static final String mImageRegEx = "<img\\s[^>]*?src\\s*=\\s*['\"]([^'\"]*?)['\"][^>]*?>";
    private static final Pattern mImageRegExPattern = Pattern.compile(mImageRegEx);


    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String _title) {
        this.mTitle = _title;
    }

    public boolean hasTitle() {
        return this.mTitle != null && this.mTitle.length() > 0;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String _description) {
        // The description must be non-null, as it goes straight into the regex matcher.
        this.mDescription = this.extractData(_description);
    }

    public void setContent(String _content) {
        this.extractImage(_content);
    }

    public String getPubDate() {
        return mDate;
    }

    public void setPubDate(String _date) {
        this.mDate = _date;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String _link) {
        this.mLink = _link;
    }

    public boolean hasLink() {
        return this.mLink != null && this.mLink.length() > 0;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String _author) {
        this.mAuthor = _author;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String _image) {
        // _image must be non-null here. Group 1 always matches when the pattern does, so at worst
        // it is empty, and an empty image counts as none for hasImage and extractImage.
        if (_image.contains("smilie")) {
            return;
        }
        this.mImage = _image;
    }

    public boolean hasImage() {
        return this.mImage != null && this.mImage.length() > 0;
    }

    private String extractData(String _description) {
        String text = _description;

        Matcher imageMatcher = RssItem.mImageRegExPattern.matcher(text);
        if (imageMatcher.find()) {
            String image = imageMatcher.group(1);
            this.setImage(image);
        }

        // Paired tags are removed before single tags, so the closing </img> of a pair is not left
        // behind. Neither pattern crosses a line break, so a tag split over lines stays in the
        // text.
        text = text.replaceAll(RssItem.mImageFindPattern1, "");
        text = text.replaceAll(RssItem.mImageFindPattern2, "");

        // Html.fromHtml decodes entities and drops the remaining markup. For example, "a &amp;
        // <b>b</b>" becomes "a & b".
        return Html.fromHtml(text).toString();
    }

    private void extractImage(String _content) {
        if (this.mImage != null && this.mImage.length() > 0) {
            return;
        }

        Matcher imageMatcher = RssItem.mImageRegExPattern.matcher(_content);
        if (imageMatcher.find()) {
            String image = imageMatcher.group(1);
            this.setImage(image);
        }
    }
}
