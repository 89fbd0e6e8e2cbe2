package com.solrotix.watchespneditions.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import java.net.MalformedURLException;
import java.net.URL;

public class EditionsTabLayout extends TabLayout {
    private Typeface mTypeface;

    public EditionsTabLayout(Context context) {
        super(context);
        init();
    }

    public EditionsTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditionsTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTypeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/ESPN-Icon-Font.ttf");
    }

    public TabLayout.Tab getTabForUrl(String url) {
        for (int i = 0; i < this.getTabCount(); i++) {
            TabLayout.Tab tab = this.getTabAt(i);
            if (tab != null) {
                try {
                    // A tag that does not parse is logged and that tab is skipped; a malformed
                    // argument skips every tab and gives null.
                    URL tabUrl = new URL(tab.getTag().toString());
                    String tabPath = tabUrl.getPath();
                    URL newUrl = new URL(url);
                    String newPath = newUrl.getPath();
                    if (newPath.equals(tabPath)) {
                        return tab;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    public void addTab(TabLayout.Tab tab) {
        super.addTab(tab);
    }
}
