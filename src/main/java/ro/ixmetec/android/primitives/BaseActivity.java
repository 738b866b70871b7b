/*
 * Serves as the base for the app's screens, owning a per-activity Volley queue, a custom spinner
 * dialog, screen tracking and the five-button menu. getRequestQueue creates the queue on first
 * use. Requests added through addToRequestQueue carry the activity's class name as tag unless
 * another is given. onStop cancels the requests tagged with that name and hides the spinner, and
 * onDestroy stops the queue. Subclasses call setupView after their layout is set, so the menu
 * fields are bound, then setSelected to mark one button active.
 */
package ro.ixmetec.android.primitives;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.telvezo.utils.CommonUtils;

import java.util.Locale;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.network.TrackingRequest;
import ro.ixmetec.android.utils.LocalUtils;

public abstract class BaseActivity extends Activity {

	/**
	 * getClass() resolves to the running subclass, so each screen tags with its own simple class
	 * name. This is the default request tag and the tag canceled in onStop.
	 */
	protected final String TAG = getClass().getSimpleName();
	
	protected static final int SHOW_SECURITY_VIEW = 101;
	private RequestQueue mLocalRequestQueue;
	
	public static final int BT_GO_HOME = 1;
	public static final int BT_GO_JURNAL = 2;
	public static final int BT_GO_CALENDAR = 3;
	public static final int BT_GO_SFATURI = 4;
	public static final int BT_GO_SETARI = 5;
	
	//home menu buttons	
	protected static final int BT_SUMAR = 1;
	protected static final int BT_JURNAL = 2;
	protected static final int BT_CALENDAR = 3;
	protected static final int BT_SFATURI = 4;
	protected static final int BT_SETARI = 5;
	
	/**
	 * Holds the last value passed to setSelected and starts as BT_SUMAR before any call.
	 */
	protected int SELECTED_MENU_ID = BT_SUMAR;
	
	protected LinearLayout llMainMenu;
	protected Button btHomeSumar;
	protected Button btHomeJurnal;
	protected Button btHomeCalendar;
	protected Button btHomeSfaturi;
	protected Button btHomeSetari;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	private ProgressDialog mProgressDialog;
	private View mLoaderView;
	/**
	 * The first call builds the dialog once: it inflates R.layout.spinner, starts the
	 * R.anim.rotate animation on it, and shows the dialog before calling setContentView, because
	 * the dialog lays out its own content when first shown and would replace a view set earlier.
	 * The dialog cannot be canceled by back or an outside touch, so only hideProgress closes it.
	 * Later calls re-show the same instance.
	 */
	public void showProgress()
	{
		if (mProgressDialog == null)
		{
			
			mLoaderView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner, null);
			
			mProgressDialog = new ProgressDialog(this);			
			
			Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
			mLoaderView.startAnimation(loadAnimation);
			
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			mProgressDialog.setContentView(mLoaderView);
			mProgressDialog.getWindow().setGravity(Gravity.CENTER);
			mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
		else
			mProgressDialog.show();
	}
	/**
	 * Does nothing before the first showProgress; dismiss keeps the instance, so the next
	 * showProgress reuses it.
	 */
	public void hideProgress()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}		
	}
	
	/**
	 * Created on first use and kept for the activity's lifetime; stopped in onDestroy.
	 * cancelPendingRequests never creates it.
	 */
	public RequestQueue getRequestQueue() {
        // Volley.newRequestQueue returns a queue that is already started, so requests run as soon
        // as they are added.
        if (mLocalRequestQueue == null) {
        	mLocalRequestQueue = Volley.newRequestQueue(this);
        }
        return mLocalRequestQueue;
    }
	
	/**
     * Adds the specified request to this activity's request queue.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // Only requests tagged with TAG are canceled in onStop; one added under a different tag
        // keeps running until the queue is stopped in onDestroy.
        getRequestQueue().add(req);
    }
    
    /**
     * Adds the specified request to this activity's request queue using the Tag as TAG.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
    
    /**
     * Hides the spinner first, even when no queue exists yet. Volley matches tags by reference, so
     * pass the same object that was set on the requests, such as TAG.
     */
    public void cancelPendingRequests(Object tag) {
    	hideProgress();
        if (mLocalRequestQueue != null) {
        	mLocalRequestQueue.cancelAll(tag);
        }
    }
    
    /**
     * The server request is sent only when CommonUtils.isOnline reports a connection, but the
     * IxmeTec trackEvent call at the end runs either way. The tracking request is added without a
     * tag, so onStop's cancel by TAG does not remove it. Both listeners only log, with "unknown"
     * standing in for a missing error.
     */
    public void trackScreen(final String screen, final String event)
    {        
    	if(CommonUtils.isOnline(getApplicationContext())) 
        {   		
    		getRequestQueue().add(new TrackingRequest("http://tracking.example/register/register/:client-app/", LocalUtils.getTrackingData(screen, event),
    			new Response.Listener<String>() 
		        {
		            @Override
		            public void onResponse(String response) 
		            {
		            	Log.d(TAG, "Tracking complete for " + screen + " / event " + event);
		            }
		        }, new Response.ErrorListener() 
		        {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		                String outmsg = String.format(Locale.US, 
		                		"Tracking error for %s / event %s: %s", 
		                		String.valueOf(screen), String.valueOf(event), String.valueOf(error != null ? error.getMessage() : "unknown"));
	                	Log.d(TAG, outmsg);
		            }
		        }));        
        }
    	IxmeTec.getInstance().trackEvent(event, screen, false);
    }
    
    /**
     * Must run after the activity's layout, containing llMainMenu and the five buttons, has been
     * set, and before setSelected, which uses these fields; findViewById returns null for ids
     * missing from the layout.
     */
    protected void setupView()
    {
    	llMainMenu = (LinearLayout)findViewById(R.id.llMainMenu);
    	
    	btHomeSumar = (Button)findViewById(R.id.btHomeSumar);
    	btHomeJurnal = (Button)findViewById(R.id.btHomeJurnal);
    	btHomeCalendar = (Button)findViewById(R.id.btHomeCalendar);
    	btHomeSfaturi = (Button)findViewById(R.id.btHomeSfaturi);
    	btHomeSetari = (Button)findViewById(R.id.btHomeSetari);
    	
    	CommonUtils.applyFontOnView(this, btHomeSumar, "ChampagneLimousinesBold.ttf");
    	CommonUtils.applyFontOnView(this, btHomeJurnal, "ChampagneLimousinesBold.ttf");
    	CommonUtils.applyFontOnView(this, btHomeCalendar, "ChampagneLimousinesBold.ttf");
    	CommonUtils.applyFontOnView(this, btHomeSfaturi, "ChampagneLimousinesBold.ttf");
    	CommonUtils.applyFontOnView(this, btHomeSetari, "ChampagneLimousinesBold.ttf");
    	
    }
    
    /**
     * Every child of llMainMenu first gets the inactive text colour, so each child must be a
     * Button. The chosen button then gets its active icon and colour, and the other four get their
     * off icons. For example, setSelected(BT_CALENDAR) shows ic_cal in the active colour next to
     * ic_sumar_off, ic_jurnal_off, ic_sfaturi_off and ic_setari_off. A value outside the five
     * cases still resets the colours but leaves every icon as it was.
     */
    protected void setSelected(int which_button)
    {
    	SELECTED_MENU_ID=which_button;
    	
    	//set all to the inactive text color
    	for(int i=0;i<llMainMenu.getChildCount();i++)
    		((Button)llMainMenu.getChildAt(i)).setTextColor(getResources().getColor(R.color.home_menu_inactive_text));
    	
    	switch(which_button)
    	{
    		case BT_SUMAR:
    			btHomeSumar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sumar), null, null);
    			btHomeSumar.setTextColor(getResources().getColor(R.color.main_active_color));
    			
    			btHomeJurnal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_jurnal_off), null, null);
    			btHomeCalendar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_cal_off), null, null);
    			btHomeSfaturi.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sfaturi_off), null, null);
    			btHomeSetari.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_setari_off), null, null);
    		break;
    		case BT_JURNAL:
    			btHomeJurnal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_jurnal), null, null);
    			btHomeJurnal.setTextColor(getResources().getColor(R.color.main_active_color));
    			
    			btHomeSumar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sumar_off), null, null);
    			btHomeCalendar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_cal_off), null, null);
    			btHomeSfaturi.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sfaturi_off), null, null);
    			btHomeSetari.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_setari_off), null, null);
		
    		break;
    		case BT_CALENDAR:
    			btHomeCalendar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_cal), null, null);
    			btHomeCalendar.setTextColor(getResources().getColor(R.color.main_active_color));
    			
    			btHomeSumar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sumar_off), null, null);
    			btHomeJurnal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_jurnal_off), null, null);
    			btHomeSfaturi.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sfaturi_off), null, null);
    			btHomeSetari.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_setari_off), null, null);
    		break;
    		case BT_SFATURI:
    			btHomeSfaturi.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sfaturi), null, null);
    			btHomeSfaturi.setTextColor(getResources().getColor(R.color.main_active_color));
    			
    			btHomeSumar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sumar_off), null, null);
    			btHomeJurnal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_jurnal_off), null, null);
    			btHomeCalendar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_cal_off), null, null);
    			btHomeSetari.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_setari_off), null, null);
    		break;
    		case BT_SETARI:
    			btHomeSetari.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_setari), null, null);
    			btHomeSetari.setTextColor(getResources().getColor(R.color.main_active_color));
    			
    			btHomeSumar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sumar_off), null, null);
    			btHomeJurnal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_jurnal_off), null, null);
    			btHomeCalendar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_cal_off), null, null);
    			btHomeSfaturi.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_sfaturi_off), null, null);
    		break;
    	}
    }
    
    @Override
	protected void onStop() 
	{	
		super.onStop();
		// Cancels this screen's TAG-tagged requests so their responses are not delivered to a
		// stopped activity; it also hides the spinner through cancelPendingRequests.
		cancelPendingRequests(TAG);
	}
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	// The dialog is dismissed when the screen leaves the foreground and is not re-shown on
    	// resume; a caller that is still waiting must call showProgress again.
    	hideProgress();
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// The queue's worker threads end with the activity.
    	if (mLocalRequestQueue != null) {
    		mLocalRequestQueue.stop();
    	}
    }
	
 
}
