/*
 * Plain data for one permit as the reply carries it. Every field is public and set from outside.
 * The only logic is getDownloadTime, which turns the download_time text into a Date.
 */
package jp.velvaro.mdcms.result.object;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One bought (or sample) book as the server lists it. service_id + "/" + permit_id is its key in
 * the app. download_type indexes R.array.download_type_label; download_time is
 * "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class MDCMSPermit
{
    public enum Type { Product, Sample }

    public String permit_id;
    public String service_id;
    public Type permit_type;
    public String permit_name;
    public String permit_read;
    public String permit_info;
    public String title_id;
    public String title_name;
    public String title_read;
    public String title_info;
    public String magazine_name;
    public String publisher_id;
    public String publisher_name;
    public String publisher_read;
    public String author_id;
    public String author_name;
    public String author_read;
    public int row;
    public int download_type;
    public String download_time;

    /**
     * The epoch when download_time is missing or unreadable.
     */
    public Date getDownloadTime()
    {
        // A new formatter is made on each call because SimpleDateFormat keeps parse state and is
        // not thread-safe. Locale.ROOT keeps parsing independent of the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        // Without this line the same text would be read in the device's time zone and shift by its
        // offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(download_time);
        }
        catch (ParseException | NullPointerException e) {
            return new Date(0);
        }
    }
}
