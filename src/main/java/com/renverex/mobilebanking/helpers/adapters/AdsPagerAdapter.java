/*
 * Feeds a ViewPager one full-size image page per drawable listed in the marketing_images array
 * resource. Pages are built on demand by the inner builder, added to the pager in instantiateItem
 * and removed again in destroyItem. The page View itself is the key object the pager tracks. When
 * the test-mode boolean resource is on, a long press on any image opens the test-mode settings
 * screen.
 */
package com.renverex.mobilebanking.helpers.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.renverex.mobilebanking.activities.TestModePreferencesActivity;
import com.renverex.mobilebanking.virgin.R;

public class AdsPagerAdapter extends PagerAdapter {
    private TypedArray mAdsResourceIds;
    private AdsBuilder mViewBuilder;

    public AdsPagerAdapter(Context context) {
        // The TypedArray is kept for the adapter's whole lifetime because getCount and
        // instantiateItem read from it on every call.
        mAdsResourceIds = context.getResources().obtainTypedArray(R.array.marketing_images);
        mViewBuilder = new AdsBuilder(context);
    }

    @Override
    public int getCount() {
        return mAdsResourceIds.length();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // The position indexes the array directly, so page 0 shows the first listed image.
        View v = mViewBuilder.createView(mAdsResourceIds.getResourceId(position, -1));
        ((ViewPager) container).addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This identity check works because instantiateItem returns the page View itself as its
        // key.
        return view == (View) object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    private class AdsBuilder {
        public Context mContext;

        public AdsBuilder(Context context) {
            mContext = context;
        }

        public View createView(int imageResource) {
            LinearLayout finalView;
            ImageView imageView;
            finalView = new LinearLayout(mContext);
            finalView.setOrientation(LinearLayout.VERTICAL);
            // Bottom gravity keeps the image at the foot of the page when it is shorter than the
            // pager.
            finalView.setGravity(Gravity.BOTTOM);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.BOTTOM;
            finalView.setLayoutParams(params);


            imageView = new ImageView(mContext);
            imageView.setImageDrawable(mContext.getResources().getDrawable(imageResource));
            // CENTER_CROP scales the image to fill its bounds while keeping the aspect ratio,
            // cropping equally from both sides.
            imageView.setScaleType(ScaleType.CENTER_CROP);

            // Allow launching settings page for test mode from this screen
            if (((Activity) mContext).getResources().getBoolean(
                    R.bool.build_config_is_test_mode_enabled)) {
                // The cast requires mContext to be an Activity. Returning true consumes the long
                // press, so no click follows it.
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent i = new Intent(mContext, TestModePreferencesActivity.class);
                        ((Activity) mContext).startActivity(i);
                        return true;
                    }
                });
            }

            finalView.addView(imageView);
            return finalView;
        }
    }
}
