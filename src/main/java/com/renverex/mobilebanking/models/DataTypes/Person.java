/*
 * Customer profile from the web service, with name formatting, a registration status mapped to an
 * enum, and avatar loading. getAvatar checks a Bitmap LruCache, found as a system service and
 * keyed by the avatar link. On a miss it fetches the image through the RequestManager service,
 * decodes it, caches it and hands it to the handler, and on failure it hands over a bundled
 * placeholder. updateAvatar clears the cached entry first, because adding never replaces one.
 */
package com.renverex.mobilebanking.models.DataTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.helpers.requests.BinaryHttpResponseHandlerForRev;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.virgin.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Data type used by Customer model in the web service
 */

public class Person extends Base implements Serializable {

    public static enum MobileRegistrationStatus {
        PENDING,
        ACCEPTED,
        INITIAL,
        REJECTED,
        NONE }

	public String firstName;
	public String middleName;
	public String lastName;
	public String email;
	public String mobileRegistrationStatus;
	public Phone[] phones;
	public CustomerAccount[] accounts;
	public Address address;
    public Address mailingAddress;
    public long createdTime;

    public Person() {
        super();
        objectType = "Person";
        this.firstName = "";
        this.lastName = "";
        this.middleName = "";
    }

    /**
     * Capitalizes only the first letter of each name, so smith becomes Smith. Both names must be
     * non-empty, since substring(0, 1) throws on the constructor's empty default.
     */
    public String getName() {
        return firstName.substring(0, 1).toUpperCase() + firstName.substring(1) + " " +
                lastName.substring(0, 1).toUpperCase() + lastName.substring(1);
    }

    /**
     * Matches exact upper-case strings; null, or any other text such as a lower-case pending, maps
     * to NONE.
     */
    public MobileRegistrationStatus getMobileRegistrationStatus() {
        return mobileRegistrationStatus == null ? MobileRegistrationStatus.NONE :
                mobileRegistrationStatus.equals("PENDING") ? MobileRegistrationStatus.PENDING :
                mobileRegistrationStatus.equals("ACCEPTED") ? MobileRegistrationStatus.ACCEPTED :
                mobileRegistrationStatus.equals("INITIAL") ? MobileRegistrationStatus.INITIAL :
                mobileRegistrationStatus.equals("REJECTED") ? MobileRegistrationStatus.REJECTED :
                        MobileRegistrationStatus.NONE;
    }

    public interface BitmapHandler {
        public void handleBitmap(Bitmap bitmap);
    }

    /**
     * A cache hit calls the handler at once, while a fetch calls it later from the response
     * callback; a null handler simply skips the callback.
     */
    public void getAvatar(final Context context, final BitmapHandler handler) {

        Bitmap avatar = getImageFromCache(context, links.avatar.toString());
        if(avatar != null) {
            if(Log.LOGV) Log.v("Found cached avatar for user: " + getName());
            if(handler != null) {
                handler.handleBitmap(avatar);
            }
        } else {
            if(Log.LOGV) Log.v("No cached avatar, fetching one for user: " + getName());

            // Looks the service up on the given context first and falls back to the application
            // context; getImageCache does the same for the cache.
            RequestManager rm = (RequestManager) context.getSystemService("REV_RequestManager");
            if (rm == null) {
                rm = (RequestManager) context.getApplicationContext().getSystemService("REV_RequestManager");
            }
            String[] allowedContentTypes = new String[]{"image/png;charset=UTF-8", "image/jpeg;charset=UTF-8"};
            rm.avatar(this, new BinaryHttpResponseHandlerForRev(allowedContentTypes) {


                @Override
                public void onSuccess(byte[] fileData) {
                    try {
                        // Any exception from decoding, caching or the handler goes to onFailure
                        // with empty content, so the caller still gets the placeholder.
                        Bitmap img = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);

                        addImageToCache(context, links.avatar.toString(), img);

                        if(handler != null) {
                            handler.handleBitmap(img);
                        }
                    } catch (Exception e) {
                        onFailure(e, "");
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Log.e("Failed to get avatar: " + error.getMessage());
                    if(handler != null) {
                        // Nothing is cached on failure, so the next call fetches the avatar again.
                        Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_photo_large);
                        handler.handleBitmap(img);

                    }
                }
            });
        }
    }

    /**
     * Removing first is needed because addImageToCache skips keys already present; without it, the
     * old bitmap would keep being returned.
     */
    public void updateAvatar(Context context, BitmapHandler handler) {
        removeImageFromCache(context, links.avatar.toString());
        getAvatar(context, handler);
    }

    private void removeImageFromCache(Context context, String key) {
        if(getImageFromCache(context, key) != null) {
            LruCache<String, Bitmap> cache = getImageCache(context);
            cache.remove(key);
        }
    }

    /**
     * Stores the bitmap only when the key is absent, keeping the first bitmap stored for a key.
     */
    private void addImageToCache(Context context, String key, Bitmap bitmap) {
        if(getImageFromCache(context, key) == null) {
            LruCache<String, Bitmap> cache = getImageCache(context);
            cache.put(key, bitmap);
        }
    }

    /**
     * Returns null both on a cache miss and when no cache service is found.
     */
    private Bitmap getImageFromCache(Context context, String key) {
        LruCache<String, Bitmap> cache = getImageCache(context);

        return cache != null ? cache.get(key) : null;
    }

    @SuppressWarnings("unchecked")
    private LruCache<String, Bitmap> getImageCache(Context context) {
        LruCache<String, Bitmap> cache = (LruCache<String, Bitmap>) context.getSystemService("REV_ImageCache");
        if (cache == null) {
            cache = (LruCache<String, Bitmap>) context.getApplicationContext().getSystemService("REV_ImageCache");
        }

        return cache;
    }

    /**
     * Formats createdTime, in milliseconds, as the full US-English month name, the day of the
     * month and the year, in the default time zone.
     */
    public String getMemberSinceString() {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(createdTime);
        return c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + c.get(Calendar.DATE) + ", " + c.get(Calendar.YEAR);
    }
}
