/*
 * Sends screen views and events to the analytics toolkit, turning string resource ids into text
 * through the application's resources. Each event id is mapped to a fixed category resource; ids
 * with no mapping are dropped without logging or sending.
 */
package com.ixvozo.vault.tracking;

import android.content.res.Resources;
import android.util.Log;

import com.ixvozo.toolkit.analytics.AnalyticsTracker;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;

public class TrackingHelper   {

	private AVGWalletApplication app = null;
	
	public TrackingHelper(AVGWalletApplication app)
	{
		this.app = app;
	}
	
	
	public void trackView(int id)
	{	
		// Negative ids are ignored; any other id is looked up, and one that is not a string
		// resource makes getString throw.
		if(id>=0)
		{
			Resources res = app.getResources();
	    	Log.i("Tracking","trackView->"+ res.getString(id));
	    	AnalyticsTracker.trackView(app, res.getString(id));
		}
		
	}
	
	public void trackEvent(int id, String label, Long value)
	{	
		// -1 marks an unmapped event and suppresses the send below.
		int cat = -1;
		
		switch(id){				
			case R.string.GA_ACTION_E_EULA_ACTIVATE:
			case R.string.GA_ACTION_E_EULA_TCLINKCLICK :
			case R.string.GA_ACTION_E_EULA_PPLINKCLICK :
			case R.string.GA_ACTION_E_EULA_HWBACK :
			case R.string.GA_ACTION_E_EULA_HWHOME :
				// For example, the hardware back event lands here and is sent under the EULA
				// screen category, with its own text as the action.
				cat = R.string.GA_ACTION_C_Eula_Screen;
				break;
			case R.string.GA_ACTION_E_CREATEPIN_OK :
				cat = R.string.GA_ACTION_C_Set_Up;
				break;
			
			case R.string.GA_ACTION_E_APPOPEN :
			case R.string.GA_ACTION_E_ITEMADD : 
			case R.string.GA_ACTION_E_ITEMSAVE :
			case R.string.GA_ACTION_E_ITEMEDIT :
			case R.string.GA_ACTION_E_ITEMDELETE :
			case R.string.GA_ACTION_E_PINSCREENCORRECTPIN :
			case R.string.GA_ACTION_E_PINSCREENBADPIN  :	
				cat = R.string.GA_ACTION_C_Engagement ;
				break; 
				
			case R.string.GA_ACTION_E_AVGSIGNUPFAIL :
			case R.string.GA_ACTION_E_AVGSIGNUPOK :
			case R.string.GA_ACTION_E_AVGSIGNINFAIL :
			case R.string.GA_ACTION_E_AVGSIGNINOK :	
				cat =  R.string.GA_ACTION_C_AVG_Account;
				break;
						
			case R.string.GA_ACTION_E_CLOUDSYNCLAUNCH :
			case R.string.GA_ACTION_E_CLOUDSYNCOK :
			case R.string.GA_ACTION_E_CLOUDSYNCFAIL :	
				cat = R.string.GA_ACTION_C_Cloud;
				break;
								
			case R.string.GA_ACTION_E_AVGSIGNOUTOK :
			case R.string.GA_ACTION_E_AVGSIGNOUTFAIL :		
			case R.string.GA_ACTION_E_SETTINGSCHANGED :
				cat = R.string.GA_ACTION_C_Settings;
				break;
				
			case R.string.GA_ACTION_E_RATIOOFITEMS :
			case R.string.GA_ACTION_E_DATASIZE : 
			case R.string.GA_ACTION_E_LICENSETYPE :
			case R.string.GA_ACTION_E_CLOUDUSER :
				cat = R.string.GA_ACTION_C_User_info;
				break;				
		};
		
		if(cat!=-1)
		{
			Resources res = app.getResources();
	    	Log.i("Tracking","trackEvent->"+ res.getString(id));
	    	// Label and value are forwarded as given, including null; only the action text is
	    	// logged.
	    	AnalyticsTracker.trackEvent(app, res.getString(cat), res.getString(id), label, value);
		}	
				
		
	}
	
	public void trackDataSize(long size)
	{
		// The long size is boxed to Long and sent with the datasize label under the user info
		// category.
		this.trackEvent(R.string.GA_ACTION_E_DATASIZE, app.getResources().getString(R.string.GA_LABEL_DATASIZE), size);
	}
	
}
