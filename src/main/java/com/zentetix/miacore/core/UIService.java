package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Services that we use for changing interface states.
 *
 */
public class UIService extends Service
{
    /* Some service stuff for our local binder. */
    public class LocalUIServiceBinder extends Binder
    {
        UIService getService()
        {
            return UIService.this;
        }
    }

    /* The Visible Activity. */
	private static Activity visibleActivity = null;
    /**
     * These containers are static and exist only between onBind and onUnbind. The static helpers
     * that use them check for null, so any push, register or level-stack call made while unbound
     * is silently dropped.
     */
    private static Stack<Activity> history_;
    private static HashMap<String, Activity> levelStack = null;
	private static Stack<Intent> push;

    /* This is the activity that was already under login activity. */
    private static Activity activityUnderLogin = null;

    public static void setActivityUnderLogin(Activity activityUnderLogin)
    {
        UIService.activityUnderLogin = activityUnderLogin;
    }

    public static Activity getActivityUnderLogin()
    {
        return activityUnderLogin;
    }

    /**
     * When the service is bound it is assigned history and push stacks.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind replaces the containers, discarding any intents or activities recorded
        // earlier.
        history_ = new Stack<Activity>();
        push = new Stack<Intent>();
        levelStack = new HashMap<>();
        return new LocalUIServiceBinder();
    }

    /**
     * Nullify the containers of information when we unbind from the service.
     *
     * @param intent
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        super.onUnbind(intent);
        history_ = null;
        push = null;
        levelStack = null;
        // No activity is bound any more: the service goes, so their intents wait for the next
        // connection.
        UIServiceBaseActivity.uiservice = null;
        UIServiceBaseActivity.uiServiceBound = false;

        // Returning false means onRebind is not requested. The containers are created again only
        // in onBind.
        return false;
    }

    /**
     * Show an achievement dialog in the activity that is currently visible.
     *
     * @param title
     * @param message
     * @param value
     * @param animation_tmpl
     * @param ui_tmpl
     */
    public static boolean showActionDialog(final String title, final String message, final String value, final String animation_tmpl, final String ui_tmpl)
    {
        /* Do we successfully show the dialog? */
        boolean successful = false;

        /* Get the visible activity. */
        final Activity lastActivity = getVisibleActivity();

        /* Is an achievement already showing? */
        if (lastActivity != null && !Utils.hasBundleValue(lastActivity.getIntent(), "achievement_dialog_on"))
        {
            /* Mark the intent that an achievement is being shown. */
            Utils.copyBundleValue("achievement_dialog_on", true, lastActivity.getIntent());

            // The flag is set before posting, so a second call made before the dialog appears is
            // refused. The method still returns true when the activity was already finishing and
            // nothing was posted.
            try
            {
                /* Avoid race conditions. */
                if (!lastActivity.isFinishing())
                {
                    /* Dialogs must be shown on the main thread. */
                    lastActivity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            /* Show the achievement dialog. */
                            Logger.onChannel(Channel.DEBUG, "@ GENERATING AN ACHIEVEMENT DIALOG.");
                            final AchievementDialog achievementDialog = new AchievementDialog(lastActivity, R.style.Theme_Dialog);
                            achievementDialog.setAnimation_tmpl(animation_tmpl);

                            if (title != null && title.length() > 0)
                            {
                                achievementDialog.setTitle(title);
                            }

                            if (message != null && message.length() > 0)
                            {
                                achievementDialog.setMsg(message);
                            }

                            achievementDialog.setUi_tmpl(ui_tmpl);
                            achievementDialog.setVal(value);

                            /* When it is dismissed we should now allow notifications to appear again. */
                            achievementDialog.addNewDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    /* Reenable the notification popups. */
                                    Utils.removeBundleValue(lastActivity.getIntent(), "achievement_dialog_on");
                                }
                            });

                            // This check is repeated on the UI thread because the activity can
                            // start finishing between the post and this run.
                            if (!lastActivity.isFinishing())
                            {
                                achievementDialog.show();
                            }
                        }
                    });
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            successful = true;
        }

        /* We successfully showed it. */
        return successful;
    }

    public static void clearLevelStack()
    {
    	// Every activity in the level stack is finished, including the visible one, and then the
    	// map is emptied. Values are never null, since addActivityToLevelStack reads getClass()
    	// before storing.
    	if(levelStack!=null && levelStack.size()>0)
    	{
    		Iterator<Map.Entry<String, Activity>> iterator = levelStack.entrySet().iterator(); 
            while (iterator.hasNext()) 
            {
                Map.Entry<String, Activity> item = iterator.next();
                item.getValue().finish();
            }
            levelStack.clear();
    	}
    }
    
    /**
     * Everything except the visible activity is finished and removed. Removal goes through the
     * iterator to avoid a ConcurrentModificationException during the loop.
     */
    public static void clearLevelStackUnderCurrent()
    {
    	if(visibleActivity!=null && levelStack!=null && levelStack.size()>0)
    	{
    		Iterator<Map.Entry<String, Activity>> iterator = levelStack.entrySet().iterator(); 
            while (iterator.hasNext()) 
            {
                Map.Entry<String, Activity> item = iterator.next();
                if(item.getValue() != visibleActivity)
                {
                	item.getValue().finish();
                	iterator.remove();
                }
            }
    	}
    }
    
    /**
     * Launch an activity through the UIService.
     *
     * @param viewController
     */
    public void launchActivity(Intent viewController)
    {
        /* If we are sent a valid intent, launch it. */
        if (viewController != null)
        {
            /* Launch the intent. */
            launchActivity(viewController, Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Launch an activity through the UIService with a specific flag.
     *
     * @param viewController
     */
    public void launchActivity(Intent viewController, int flags)
    {
        /* If we are sent a valid intent, launch it. */
        if (viewController != null)
        {
            // setFlags replaces any flags already on the intent. For example, a CLEAR_TOP set by
            // the caller is dropped, leaving only the flags passed in.
            viewController.setFlags(flags);

            startActivity(viewController);

            // The target is started first and login is started after it. This puts login on top of
            // the target, so leaving login returns to the target.
            if(isLoginNeeded(viewController))
            {
                launchLoginActivity(false, true);
            }
        }


    }

    /**
     * Start a View Controller for a result.
     *
     * @param viewController
     * @param requestCode
     */
    public void launchActivityForResult(Intent viewController, int requestCode)
    {
        /* Start this new activity that you need to resume later. */
        // The visible activity must be non-null here, because there is no check before this call.
        getVisibleActivity().startActivityForResult(viewController, requestCode);

        if(isLoginNeeded(viewController))
        {
            launchLoginActivity(false, true);
        }
    }

    /**
     * Set the activity that is currently visible.
     *
     * @param activity
     */
    public static void setVisibleActivity(Activity activity)
    {
        visibleActivity = activity;
    }

    /**
     * Return the activity that is currently visible.
     */
    public static Activity getVisibleActivity()
    {
        return visibleActivity;
    }

    /**
     * Launch the login activity at startup if the app requires a login and
     * no session token exists yet.
     */
    public boolean checkStartLogin(Object ... values)
    {
        /* Was a login activity fired for the app startup? */
        boolean firedOff = true;

        /* Does the app require a login at startup? */
        String login_at_startup = IPConstants.getKeySafely("app_std_require_login_at_startup");

        /* If a login is needed... */
        if (login_at_startup != null && login_at_startup.compareToIgnoreCase("yes") == 0)
        {
            /* Check to see if we've already chosen a session. */
            String token = SessionProvider.sessionManager(this).get(UserData.KEY_TOKEN);

            /* Launch the login screen if a session isn't defined. */
            if (token == null || token.length() == 0)
            {
                // A login is launched at startup only when the setting equals "yes" in any case
                // and the token is missing or empty.
                launchLoginActivity(true, true, values);
            }

            else
            {
                /* No login was fired off. */
                firedOff = false;
            }
        }

        else
        {
            /* No login was fired off. */
            firedOff = false;
        }

        /* Return whether a login was fired off. */
        return firedOff;
    }

    /**
     * Add a view controller object to the launch stack.
     *
     * @param controllerClassName
     * @param intentValues
     */
    public static void addPushToStack(final Context context, final String controllerClassName, final HashMap<String, String> intentValues)
    {
    	Logger.onChannel(Channel.DEBUG, "# trying to find class for name : " + controllerClassName);
    	
    	/* Fetch the appropriate intent. */
        Intent viewController = null;

        // The name "componentcontainer" is matched in any case. Its intent is looked up by
        // "controller_instance_id", which is null when intentValues is null. In this branch the
        // intent is pushed even when the lookup returns null.
        if (controllerClassName != null && controllerClassName.equalsIgnoreCase("componentcontainer"))
        {
            String controller_instance_id = null;

            if (intentValues != null)
            {
                controller_instance_id = intentValues.get("controller_instance_id");
            }
        	
        	/* Try to fetch it from the navigation factory. */
            viewController = NavigationFactory.getInstance().getIntentByInstance(context, controller_instance_id);

            /* If there is an intent just push it... */
            if (viewController != null && intentValues != null)
            {
                /* Add the bundle values to this intent. */
                for (Map.Entry<String, String> entry : intentValues.entrySet())
                {
                    Utils.copyBundleValue(entry.getKey(), entry.getValue(), viewController);
                }
            }

            /* Add our intent to the queue of pushes. */
            addPushIntent(viewController);
        }

        else
        {
        	/* Try to fetch it from the class file. */
        	
        	Class viewControllerClass = null;

            try
            {
            	
                // An unknown class name is logged and nothing is pushed.
                viewControllerClass = Factory.of(Controller.class).getControllerClass(controllerClassName);
            }
            
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            
            if(viewControllerClass != null)
            {
            	viewController = new Intent(context, viewControllerClass);
            	
            	 /* If there is an intent just push it... */
                if (viewController != null && intentValues != null)
                {
                    /* Add the bundle values to this intent. */
                    for (Map.Entry<String, String> entry : intentValues.entrySet())
                    {
                        Utils.copyBundleValue(entry.getKey(), entry.getValue(), viewController);
                    }
                }

                /* Add our intent to the queue of pushes. */
                addPushIntent(viewController);
	         
	           
            }
        }

    }

    /**
     * Give the elements in the push stack, if any exist.
     */
    public void showPushFromStack()
    {
        /* If there are objects in the stack queue which we need
         * to show now that we've reconnected.
         */
        if (push != null && push.size() != 0)
        {
            /* Take the first element from the stack which is that action
             * we want to start with. */
            Intent intent = push.remove(0);

            // The stack is read from index 0, which is the oldest push, not the newest. For
            // example, after pushes A, B and C, A is launched and B and C are dropped. A null head
            // is removed, but the remaining entries are kept.
            if (intent != null)
            {
                /* Launch this intent from the stack. */
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchActivity(intent);

                /* Clear the queue. */
                push.clear();
            }
        }
    }

    public void launchLoginIfNeeded(Intent intent)
    {
        if(isLoginNeeded(intent))
        {
            launchLoginActivity(false, true);
        }
    }

    /**
     * Launch the login activity.
     */
    public void launchLoginActivity(boolean backDisabled, boolean closeOnBack, Object ... values)
    {
        /* Launched from the splash screen? */
        if(values != null && values.length>0 && values[0] != null && values[0].toString().equalsIgnoreCase("fromSplash"))
        {
        	
        	
        	// The "fromSplash" marker is matched in any case on the first vararg only. It skips
        	// the backDisabled, child and closeOnBack extras.
        	Intent viewController = new Intent(getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
        	viewController.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The visible activity is captured before startActivity, while it is still the caller
            // rather than the login screen.
            activityUnderLogin = UIService.getVisibleActivity();
            startActivity(viewController);
        }
        else
        {
        	Intent viewController = new Intent(getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));

            if (backDisabled)
            {
                Utils.copyBundleValue("backDisabled", "YES", viewController);
            }

            // "isNotChild" is stored as a boolean, while "isChild" is stored as the string "true".
            // Readers must query each extra with the matching type.
            if(!NavigationHelper.isChildContainer(UIService.getVisibleActivity()) && (NavigationHelper.isMenuNavigation() || NavigationHelper.isDashBoardNavigation()))
            {
                Utils.copyBundleValue("isNotChild", true, viewController);
            }
            else
            {
                Utils.copyBundleValue("isChild", "true", viewController);
            }

            viewController.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            /* Do we close this on back? */
            Utils.copyBundleValue("closePreviousActivityOnBackPressed", closeOnBack ? "true" : "false", viewController);

            /* Set this as the new acitivty under login. */
            activityUnderLogin = UIService.getVisibleActivity();

            startActivity(viewController);
        }
    }

    public boolean isLoginNeeded(Intent intent)
    {
        boolean needsLogin = false;


        if(intent != null)
        {

            // FacebookRegistrationActivity, matched in any case, never triggers a login.
            if(Utils.hasBundleValue(intent, "activity_name")
                    && Utils.getBundleValue(intent, "activity_name") != null
                    && Utils.getBundleValue(intent, "activity_name").toString().equalsIgnoreCase("FacebookRegistrationActivity"))
            {
                return false;
            }

            Object hasLoginParam = Utils.getBundleValue(intent, "has_login");
            Object hasInternalloginParam = Utils.getBundleValue(intent, "has_internal_login");

            String hasLogin = hasLoginParam != null ? hasLoginParam.toString() : "";
            String hasInternalLogin = hasInternalloginParam != null ? hasInternalloginParam.toString() : "";

            boolean userNeedsLogin = false;
            boolean userLoggedOut = false;

            if(hasLogin.equalsIgnoreCase("YES") || hasInternalLogin.equalsIgnoreCase("YES"))
            {
                userNeedsLogin = true;
            }

            // userLoggedOut is set when no non-empty session token exists.
            if(!SessionProvider.haveLoginToken(this))
            {
                userLoggedOut = true;
            }

            // Both conditions must hold: the intent has "has_login" or "has_internal_login" equal
            // to "YES" in any case, and no session token exists.
            if(userNeedsLogin && userLoggedOut)
            {
                needsLogin = true;
            }

        }
        return needsLogin;
    }

	/**
	 * Register a reference to the last created activity.
	 *
	 * @param activity
	 */
	public static void registerActivity(Activity activity)
	{
		// Splash and sliding-navigation activities are never recorded. They are compared by simple
		// class name in any case.
		if (activity != null && !activity.getClass().getSimpleName().equalsIgnoreCase(AppSplashActivity.class.getSimpleName())
            && !activity.getClass().getSimpleName().equalsIgnoreCase(SlidingNavigationActivity.class.getSimpleName()))
		{
			try
			{
				if (history_ != null)
				{
					history_.push(activity);
				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Add a view controller intent to the queue of views that we need to transition
	 * to.
	 *
	 * @param viewController
	 */
	public static void addPushIntent(final Intent viewController)
	{
	    if (push != null)
	    {
	        push.push(viewController);
	    }
	}

	/**
	 * Remove a reference to an activity from the history.
	 *
	 * @param activity
	 */
	public static void unregisterActivity(Activity activity)
	{
		if (history_ != null)
		{
			// Only the first occurrence of the activity is removed.
			history_.removeElement(activity);
		}
	}

    /**
     * Add an activity to the level stack, keyed by its class name.
     *
     * @param activity
     */
    public static void addActivityToLevelStack(Activity activity)
    {
    	try 
    	{
    		if (levelStack != null)
			{
    			// Activities are keyed by simple class name. A second instance of the same class
    			// replaces the first, and the replaced instance is then no longer finished by
    			// clearLevelStack.
    			levelStack.put(activity.getClass().getSimpleName(),activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public static void removeActivityFromLevelStack(String activityKey)
    {
    	if (levelStack != null)
    	{
    		levelStack.remove(activityKey);
    	}
    }
    
    /**
     * Return the current size of the push stack.
     */
    public static int getPushSize()
    {
        // This returns 0 while the service is unbound.
        return push != null ? push.size() : 0;
    }
    
	public static boolean launchExternalUrlFromService(HashMap<String, Object> action)
	{
		String url = "";
		try
		{
			// A missing "args" entry, or one of the wrong type, is logged and leaves url empty, so
			// the method returns false.
			LinkedTreeMap endPointService = (LinkedTreeMap) action.get("args");
			url = (String) endPointService.get("target_url");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Logger.onChannel(Channel.DEBUG, "ExternalUrl : " + url);
		
		if(url != null && url.length() != 0)
		{
			Activity currentActivity = UIService.getVisibleActivity();
			
			if (currentActivity != null)
            {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The new-task flag lets the browser intent start as a separate task.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				currentActivity.startActivity(myIntent);
				return true;
            }
		}
		
		return false;
	}

}
