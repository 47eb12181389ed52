package com.zentetix.miacore.components;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;

/**
 * The pages of MIAPagerComponent: one child container each, in order, with its title (a string
 * resource of that name, else the title itself) for the tab strip. Without titles, or past their
 * end, a page's title is "".
 */
public class MIAPagerComponentAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final ArrayList<MIABaseContainer> containers;
    private final ArrayList<String> titles;

    public MIAPagerComponentAdapter(Context context, FragmentManager fragmentManager, ArrayList<MIABaseContainer> containers, ArrayList<String> titles) {
        super(fragmentManager);
        this.context = context;
        this.containers = containers != null ? containers : new ArrayList<MIABaseContainer>();
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return containers.get(position);
    }

    @Override
    public int getCount() {
        return containers.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = titles != null && position < titles.size() ? titles.get(position) : null;
        return title == null || title.length() == 0 ? "" : StringUtils.localizeRaw(context, title);
    }
}
