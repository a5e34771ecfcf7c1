/*
 * A TabLayout that reads a font path from the fontPath XML attribute when inflated and applies it
 * with Calligraphy to the text views of each tab as the tab is added.
 */
package ir.obrimex.radkituniversal.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import ir.obrimex.radkituniversal.R;

public final class FontAwareTabLayout extends TabLayout {

    /**
     * Set once in the constructor; null when the attribute is absent or cannot be resolved.
     */
    private String fontPath;

    public FontAwareTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        fontPath = pullFontPathFromView(context, attrs, new int[]{R.attr.fontPath});
    }

    /**
     * Turns the attribute id into its entry name, then looks that name up in the view's attributes
     * with no namespace: a resource reference returns its string, otherwise the literal value is
     * returned. Null attrs, a null id array or an unknown id yield null.
     */
    static String pullFontPathFromView(Context context, AttributeSet attrs, int[] attributeId) {
        if (attributeId == null || attrs == null) {
            return null;
        }

        String attributeName;
        try {
            attributeName = context.getResources().getResourceEntryName(attributeId[0]);
        } catch (Resources.NotFoundException ignored) {
            return null;
        }

        int resId = attrs.getAttributeResourceValue(null, attributeName, -1);
        if (resId > 0) {
            return context.getString(resId);
        }

        return attrs.getAttributeValue(null, attributeName);
    }


    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);

        // Child 0 is the strip holding one view per tab, indexed by position; only direct TextView
        // children of that tab view receive the font.
        ViewGroup mainView = (ViewGroup) getChildAt(0);
        ViewGroup tabView = (ViewGroup) mainView.getChildAt(tab.getPosition());

        int tabChildCount = tabView.getChildCount();
        for (int i = 0; i < tabChildCount; i++) {
            View tabViewChild = tabView.getChildAt(i);
            if (tabViewChild instanceof TextView) {
                CalligraphyUtils.applyFontToTextView(getContext(), (TextView) tabViewChild, fontPath);
            }
        }
    }
}
