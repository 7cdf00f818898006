/*
 * Holds app-wide state for the lifetime of the process: the signed-in Person, its Program, a
 * lazily built RequestManager and an in-memory bitmap cache. Other code reads these through
 * getSystemService with the custom string keys below and casts the result. updatePerson refetches
 * the person through the request manager and pushes the new object to every registered listener.
 * getServerURL picks a preference-stored or QA address in test builds and the production address
 * otherwise.
 */
package com.renverex.mobilebanking;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renverex.mobilebanking.helpers.logic.PreferencesHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.Program;
import com.renverex.mobilebanking.util.BitmapUtils;
import com.renverex.mobilebanking.virgin.R;

import java.util.ArrayList;
import java.util.List;

public class RevMobileApplication extends Application {
    public static interface OnPersonUpdatedListener {
        public void onPersonUpdated(Person newPerson);
    }

    public static final String REQUEST_MANAGER = "REV_RequestManager";
    public static final String IMAGE_CACHE = "REV_ImageCache";
    public static final String PERSON = "REV_Person";
    public static final String PROGRAM = "REV_Program";
    
    private Person mPerson;
    private Program mProgram;
    /**
     * Created only in getSystemService(REQUEST_MANAGER), so updatePerson needs that call to have
     * happened first.
     */
    private RequestManager mRequestManager;
    private LruCache<String, Bitmap> mImageCache;
    /**
     * Plain list, so the same listener added twice is notified twice.
     */
    private List<OnPersonUpdatedListener> mListeners;
    public static final String PREFERENCES_SERVER_URL = "serverURL";
    public static final String PREFERENCES_LOCAL_TIME = "display_local_time";
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Cache one eighth of the available memory.
        int maxMemoryAvailable = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Units are kilobytes. For example, a 64 MB heap gives 65536 KB, so the cache holds 8192
        // KB.
        int maxCacheAvailable  = maxMemoryAvailable / 8;
        
        // sizeOf also returns kilobytes so entries are measured in the same unit as the limit, and
        // eviction starts once their sum passes maxCacheAvailable.
        mImageCache = new LruCache<String, Bitmap>(maxCacheAvailable) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Return size in kilobytes.
                return (int) BitmapUtils.getSizeInBytes(bitmap) / 1024;
            }
        };
        
        // Set up list of listeners.
        mListeners = new ArrayList<OnPersonUpdatedListener>();

        // Initialize logging for the application.
    	Log.initialize(this);
    }
    
    /**
     * Sets the person object of this app.
     * 
     * @param person the new person object.
     */
    public void setPerson(final Person person) {
        mPerson = person;
    }
    
    public void setProgram(final Program program) {
        mProgram = program;
    }
    
    /**
     * On success the parsed response replaces mPerson and listeners are notified. On failure
     * nothing changes and the previous person stays.
     */
    public void updatePerson() {
    	if (Log.LOGV) Log.v("Updating person object.");
        mRequestManager.me(new RequestManager.RequestManagerResponseHandler() {            
            @Override
            public void onSuccess(Object object) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                mPerson = gson.fromJson(object.toString(), Person.class);
                
                tryNotifyPersonUpdated();

				if (Log.LOGV) Log.v("New person set: " + object.toString());
            }
            
            @Override
            public void onStart() { }
            
            @Override
            public void onFinish() { }

            @Override
            public void onFailure(String errorTitle, String errorMessage) { }
        });
    }

    public void registerListener(OnPersonUpdatedListener listener) {
        // Listeners are held strongly until unregisterListener, so each registrant must
        // unregister.
        mListeners.add(listener);
    }
    
    public void unregisterListener(OnPersonUpdatedListener listener) {
        // Removes only the first matching occurrence.
        mListeners.remove(listener);
    }
      
    public void setServerURL(String serverUrl) {
        // Null or empty input is ignored, leaving any stored URL in place.
        if (serverUrl != null && !serverUrl.equals("")) {
            PreferencesHelper preferences = new PreferencesHelper(this);
            preferences.setString(PREFERENCES_SERVER_URL, serverUrl);
        }
    }
    
    /**
     * Listeners run in registration order, on whatever thread delivers the request callback.
     */
    private void tryNotifyPersonUpdated() {
        for (OnPersonUpdatedListener listener : mListeners) {
            listener.onPersonUpdated(mPerson);
        }
    }

    public String getServerURL() {
    	String url;
        
        // A resource flag decides the mode, so only test builds read the stored URL that
        // setServerURL writes.
        if (getResources().getBoolean(R.bool.build_config_is_test_mode_enabled)) {
            // Test mode.
            PreferencesHelper preferences = new PreferencesHelper(this);
            url = preferences.getString(PREFERENCES_SERVER_URL);
            
            // A missing or empty stored URL falls back to the QA address.
            if(url == null || url.equals("")) {
                url = getResources().getString(R.string.it_ops_qa);
            }
        }
        else {
            // Production mode.
            url = getResources().getString(R.string.it_ops_production);
        }
        
        return url;
    }

    @Override
    public Object getSystemService(String name) {
        Object service;
        
        // Custom keys are checked before the platform lookup. PERSON and PROGRAM return null until
        // they have been set.
        if (name.equals(REQUEST_MANAGER)) {
            if (mRequestManager == null) {
                mRequestManager = new RequestManager(this);
            }
            service = mRequestManager;
        }
        else if (name.equals(IMAGE_CACHE)) {
            service = mImageCache;
        }
        else if (name.equals(PERSON)){
            service = mPerson;
        }
        else if (name.equals(PROGRAM)) {
            service = mProgram;
        }
        else {
            service = super.getSystemService(name);
        }
        
        return service;
    }
}
