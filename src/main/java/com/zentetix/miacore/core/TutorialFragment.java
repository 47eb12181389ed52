package com.zentetix.miacore.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * One page of the tutorial: its text, subtitle and image (an image the app has, see
 * BitmapLoader). The type names the page's kind; the plain page shows every kind alike.
 */
public class TutorialFragment extends Fragment {

    private String tutorial_type;
    private String text_s;
    private String subtitle_s;
    private String image_s;

    public TutorialFragment() {
    }

    public void setTutorial_type(String tutorial_type) {
        this.tutorial_type = tutorial_type;
    }

    public void setText_s(String text_s) {
        this.text_s = text_s;
    }

    public void setSubtitle_s(String subtitle_s) {
        this.subtitle_s = subtitle_s;
    }

    public void setImage_s(String image_s) {
        this.image_s = image_s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.tutorial_fragment, container, false);
        ((TextView) page.findViewById(R.id.text)).setText(text_s);
        ((TextView) page.findViewById(R.id.subtitle)).setText(subtitle_s);
        ((ImageView) page.findViewById(R.id.image)).setImageDrawable(BitmapLoader.getImage(image_s, getContext()));
        return page;
    }
}
