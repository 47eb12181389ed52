/*
 * Shows a swipeable series of tutorial pages, one fragment per page, built from a JSON
 * configuration taken from the intent's "controller_args" extra or, when that is empty, from the
 * app setting named by the JSON_CONF_NAME extra. onCreate styles the pager and its circle
 * indicator from app settings, then calls prepareTutorialFragments, which builds the page list and
 * may also clear showPager. That flag is read only after the call, so hiding the indicator depends
 * on this order. The close button is made visible either by a "show_close" boolean extra or by a
 * "show_close" of "1" inside the controller_args held in the "controller_for_permissions" extra.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class TutorialActivity extends FragmentActivity
{
    /**
     * Intent extra key whose value names an app setting holding the tutorial JSON; it is consulted
     * only when controller_args is empty.
     */
    public static final String JSON_CONF_NAME = "JSON_CONF_NAME";
    private HackyViewPager viewPager;
    private CirclePageIndicator indicator;
    private ViewPager.SimpleOnPageChangeListener indicatorListener;
    /**
     * Cleared by prepareTutorialFragments when the config has "show_pager" equal to 0; onCreate
     * reads it after that call to hide the indicator.
     */
    private Boolean showPager= true;
    private ImageButton close;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate first, so the fragment manager has its host before the pager's adapter
        // uses it. The content view must be set before the findViewById calls below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity_layout);

        /* Background color for the pager. */
        int viewPager_bg_color = ColorParser.parseColor(IPConstants.getKeySafely("tutorial_pager_view_bg_color"));


        /* Find the UI elements */
        close = (ImageButton)findViewById(R.id.close);
        viewPager     = (HackyViewPager) findViewById(R.id.pager);
        indicator     = (CirclePageIndicator) findViewById(R.id.indicator);

		viewPager.setBackgroundColor(viewPager_bg_color);

        // The default of 1 is kept when the setting is missing, empty or not a number; for example
        // "abc" throws NumberFormatException, which is printed, and 1 stays.
        float strokeWidth = 1;
        if (IPConstants.app_settings.containsKey("indicator_stroke_width"))
        {
            String str = IPConstants.getKeySafely("indicator_stroke_width");
            if (StringUtils.isNotEmpty(str))
            {
                try
                {
                    strokeWidth = Float.valueOf(str);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        }

        indicator.setStrokeWidth(strokeWidth);
		indicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_bg_color")));
		indicator.setPageColor( ColorParser.parseColor( IPConstants.app_settings.get("indicator_page_color") ));
		indicator.setFillColor( ColorParser.parseColor( IPConstants.app_settings.get("indicator_fill_color") ));
		indicator.setStrokeColor( ColorParser.parseColor( IPConstants.app_settings.get("indicator_stroke_color") ));

        // The radius is taken in dp and multiplied by the display density below, so the default 4
        // on a density 2.0 screen gives 8 pixels.
        float radius = 4;
        if (IPConstants.app_settings.containsKey("indicator_circle_radius"))
        {
            String str = IPConstants.getKeySafely("indicator_circle_radius");
            if (StringUtils.isNotEmpty(str))
            {
                try
                {
                    radius = Float.valueOf(str);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        }
        

        indicator.setRadius(radius * getResources().getDisplayMetrics().density);
        indicatorListener = new ViewPager.SimpleOnPageChangeListener();

        ImageManager image_manager = new ImageManager(this);
        Bitmap close_bitmap;

        close_bitmap = image_manager.getImageF("app_std_tutorial_close_button_image_workout");
        close.setImageBitmap(close_bitmap);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TutorialActivity.this.finish();
            }
        });

        
        // Must run before the showPager check below, because building the fragments is where
        // "show_pager" is read.
        ArrayList<Fragment>tut = prepareTutorialFragments();
        TutorialFragmentAdapter adapter = new TutorialFragmentAdapter(getSupportFragmentManager(), tut);
        viewPager.setAdapter(adapter);
        // Each callback only forwards to indicatorListener, a SimpleOnPageChangeListener whose
        // methods are empty, so page changes trigger nothing extra here.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                indicatorListener.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                indicatorListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                indicatorListener.onPageScrollStateChanged(state);
            }
        });

        indicator.setViewPager(viewPager);
        if(!showPager)
        	indicator.setVisibility(View.GONE);
        
        
        //Show the close button if requested
        if (getIntent().getBooleanExtra("show_close", false) == true) {
            close.setVisibility(View.VISIBLE);
        }

        //  Get Controller For Permission Arg
        Object controllerForPermissionsObject = Utils.getBundleValue(getIntent(), "controller_for_permissions");
        String controllerForPermissionsString = null;
        if(controllerForPermissionsObject != null)
        {
            controllerForPermissionsString = controllerForPermissionsObject.toString();
        }
        try
        {
            JSONObject controllerForPermissionsJSONObject;
            if(controllerForPermissionsString != null)
            {
                controllerForPermissionsJSONObject = new JSONObject(controllerForPermissionsString);
            }
            else
            {
                controllerForPermissionsJSONObject = new JSONObject();
            }
            //  Controller Arguments
            String controllerArgsString = controllerForPermissionsJSONObject.optString("controller_args");
            JSONObject controllerArgsJSONObject;
            if(controllerArgsString != null)
            {
                controllerArgsJSONObject = new JSONObject(controllerArgsString);
            }
            else
            {
                controllerArgsJSONObject = new JSONObject();
            }
            //  Show CloseButton
            String showClose = controllerArgsJSONObject.optString("show_close");
            if(showClose != null && showClose.equalsIgnoreCase("1"))
            {
                close.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * an ArrayList of TutorialFragments
     */
    private ArrayList<Fragment> prepareTutorialFragments()
    {
    	String controller_args = "";
    	try
    	{
    		// getExtras() is null when the intent carries no extras; the exception that follows is
    		// swallowed and controller_args stays "".
    		controller_args = getIntent().getExtras().getString("controller_args");
    	}
    	catch (Exception e)
    	{
    		
    	}
    	// The navbar's tutorial button sends the name of the setting that holds the tutorial.
    	if (StringUtils.isEmpty(controller_args)) {
    		// An absent or empty setting becomes "{}", so the parser is given an empty JSON object
    		// instead of an empty string.
    		controller_args = StringUtils.defaultIfEmpty(IPConstants.getKeySafely(getIntent().getStringExtra(JSON_CONF_NAME)), "{}");
    	}
    	
    	HashMap<String,Object> controller_args_map = JSONParser.getInstance().parse( controller_args, HashMap.class );
    	
    	ArrayList<Fragment> tutorials = new ArrayList<Fragment>();
    	Object tutorial_pages_o = controller_args_map.get("tutorial_pages");
    	// A missing or non-list "tutorial_pages" leaves the list empty, so the pager then shows no
    	// pages.
    	if (tutorial_pages_o instanceof ArrayList)
    	{
    		ArrayList<LinkedTreeMap> tutorial_pages = (ArrayList<LinkedTreeMap>)tutorial_pages_o;
    		if (tutorial_pages != null && tutorial_pages.size() > 0)
    		{
    			for (LinkedTreeMap page : tutorial_pages)
    			{
    				// Each page entry's fields go through Utils.parseObjectToString before being
    				// set on a new fragment, and the fragments keep the order of the JSON array.
    				String text = Utils.parseObjectToString( page.get("text") );
    				String subtitle = Utils.parseObjectToString( page.get("subtitle") );
    				String image = Utils.parseObjectToString( page.get("image") );
    				String type = Utils.parseObjectToString( page.get("type") );
    				TutorialFragment fragment = new TutorialFragment();
    				fragment.setTutorial_type(type);
    				fragment.setText_s(text);
    				fragment.setSubtitle_s(subtitle);
    				fragment.setImage_s(image);
    				tutorials.add(fragment);
    			}
    		}
    	}
    	
        Object object = controller_args_map.get("show_pager");
        // Only a Double equal to 0 hides the indicator; a string "0" or a boolean false leaves
        // showPager true.
        if (object instanceof Double && ((Double) object).doubleValue() == 0) {
            showPager = false;
        }
    	
    	return tutorials;
    }

    
    /**
     * Serves the prebuilt fragments by position, so page N of the pager is the fragment at index N
     * of the list built in prepareTutorialFragments.
     */
    public class TutorialFragmentAdapter extends FragmentStatePagerAdapter
    {
        private ArrayList<Fragment>tutorials = new ArrayList<Fragment>();

        public TutorialFragmentAdapter(FragmentManager fm, ArrayList<Fragment> tutorials)
        {
            super(fm);
            this.tutorials = tutorials;
        }

        @Override
        public Fragment getItem(int position)
        {
            return tutorials.get(position);
        }

        @Override
        public int getCount()
        {
            // A null list counts as zero pages instead of throwing.
            return tutorials == null ? 0 : tutorials.size();
        }

		public ArrayList<Fragment> getTutorials() {
			return tutorials;
		}

		public void setTutorials(ArrayList<Fragment> tutorials) {
			this.tutorials = tutorials;
		}

    }
}
