/*
 * Applies Roboto typefaces from the app's assets to TextViews, choosing each font from the String
 * tag set on the view. A static map turns a tag such as "Bold" into an asset path. A static cache
 * keeps one Typeface per tag, so each font file is loaded at most once per process.
 */
package com.renverex.mobilebanking.helpers.UI;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontHelper {
    private static Map<String, String> fontMap;
    private static Map<String, Typeface> typefaceCache;

    public interface FontTypes {
        public static final String LIGHT = "Light";
        public static final String BOLD = "Bold";
        public static final String MEDIUM = "Medium";
        public static final String REGULAR = "Regular";
        public static final String ITALIC = "Italic";
        public static final String BLACK = "Black";
    }

    static {
        fontMap = new HashMap<String, String>();

        fontMap.put(FontTypes.LIGHT, "fonts/Roboto-Light.ttf");
        fontMap.put(FontTypes.BOLD, "fonts/Roboto-Bold.ttf");
        fontMap.put(FontTypes.MEDIUM, "fonts/Roboto-Medium.ttf");
        fontMap.put(FontTypes.REGULAR, "fonts/Roboto-Regular.ttf");
        fontMap.put(FontTypes.ITALIC, "fonts/Roboto-Italic.ttf");
        fontMap.put(FontTypes.BLACK, "fonts/Roboto-Black.ttf");

        typefaceCache = new HashMap<String, Typeface>();
    }

    private static Typeface getRobotoTypeface(Context context, String fontType) {
        String fontPath = fontMap.get(fontType);

        // The cache is keyed by tag and filled on first use; later calls reuse that Typeface
        // whatever Context they pass.
        if (!typefaceCache.containsKey(fontType)) {
            typefaceCache.put(fontType, Typeface.createFromAsset(context.getAssets(), fontPath));
        }

        return typefaceCache.get(fontType);
    }

    /**
     * Walks the view tree depth-first. A ViewGroup's own tag is ignored and only its descendants
     * are visited, and a TextView with no tag or a non-String tag keeps its current font.
     */
    public static void setRobotoFont(Context context, View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setRobotoFont(context, ((ViewGroup) v).getChildAt(i));
            }
        }
        else if (v instanceof TextView) {
            if (v.getTag() != null && v.getTag().getClass() == String.class) {
                String fontType = (String) v.getTag();
                ((TextView) v).setTypeface(getRobotoTypeface(context, fontType));
            }
        }
    }

}
