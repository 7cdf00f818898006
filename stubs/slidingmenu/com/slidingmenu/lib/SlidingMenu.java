// Stand-in for the SlidingMenu library (not served by any registry): only what the app calls.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the content view and the menu ("behind") view. The menu is hidden until shown; then it
 * covers the content except for a strip of the behind offset on the right, and the content is
 * dimmed by the fade degree. Touching the dimmed strip shows the content again.
 */
public class SlidingMenu extends FrameLayout {
    private final FrameLayout mContent;
    private final View mFade;
    private final FrameLayout mBehind;
    private float mFadeDegree;

    public SlidingMenu(Context context) {
        super(context);

        mContent = new FrameLayout(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mFade = new View(context);
        mFade.setBackgroundColor(Color.BLACK);
        mFade.setVisibility(View.GONE);
        mFade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(mFade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.GONE);
        // Touches on the menu stay in the menu.
        mBehind.setClickable(true);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        mContent.removeAllViews();
        mContent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The width of content left visible beside the open menu, in pixels.
     */
    public void setBehindOffset(int offset) {
        LayoutParams params = (LayoutParams) mBehind.getLayoutParams();
        params.rightMargin = offset;
        mBehind.setLayoutParams(params);
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getContext().getResources().getDimensionPixelSize(resId));
    }

    /**
     * How dark the content gets while the menu is shown, from 0 to 1.
     */
    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = fadeDegree;
        mFade.setAlpha(fadeDegree);
    }

    public boolean isMenuShowing() {
        return mBehind.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the menu at once, unlike the library, whose showMenu slides it in with an animation;
     * this stub also has no swipe gesture to open or close it.
     */
    public void showMenu() {
        mFade.setVisibility(mFadeDegree > 0 ? View.VISIBLE : View.GONE);
        mBehind.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the menu at once, rather than sliding the content back as the library does.
     */
    public void showContent() {
        mFade.setVisibility(View.GONE);
        mBehind.setVisibility(View.GONE);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }
}
