// Stand-in for the SlidingMenu library (not served by any registry): only what the app calls.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * A SherlockFragmentActivity whose content view is wrapped in a SlidingMenu, with the view given
 * to setBehindContentView as the menu.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
    private SlidingMenu mSlidingMenu;

    /**
     * Nothing here checks that both a content view and a behind view were set, unlike the library,
     * which throws IllegalStateException after onCreate if either is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mSlidingMenu.setContent(view);
        super.setContentView(mSlidingMenu, params);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setBehindContentView(View view) {
        mSlidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }
}
