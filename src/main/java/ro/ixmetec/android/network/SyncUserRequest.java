/*
 * Sends a user's pending local changes to the server in one POST and turns the JSON reply into a
 * SyncModel. The constructor fills a parameter map, seeded from LocalUtils.getGeneralParams(),
 * with the user id, a fixed version of "2", Gson-made JSON arrays of added records and
 * brace-wrapped lists of deleted ids. Volley later reads that map through getParams to build the
 * form body. A parsed model reaches the listener through deliverResponse, while charset or JSON
 * errors reach the error listener as a ParseError.
 */
package ro.ixmetec.android.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import ro.ixmetec.android.models.OutSyncDataModel;
import ro.ixmetec.android.models.SyncModel;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * Request implementation that syncs the user data with the server.
 * 
 */
public class SyncUserRequest extends Request<SyncModel>{

	private final Gson gson = new Gson();
	private final Class<SyncModel> clazz = SyncModel.class;
	private final HashMap<String, String> headers;
	private final Response.Listener<SyncModel> listener;
	/**
	 * Filled entirely during construction and handed to Volley as is by getParams, so every key
	 * put here becomes a form field of the POST body.
	 */
	private final HashMap<String, String> mParams = LocalUtils.getGeneralParams();
	
	/**
	 * The gson and mParams initializers run right after super(), so both are ready before
	 * putSyncData uses them; a same-named key already present from getGeneralParams is replaced by
	 * the values put here.
	 */
	public SyncUserRequest(String url, int user_id, OutSyncDataModel obj, Response.Listener<SyncModel> responseListener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		mParams.put("user_id", String.valueOf(user_id));
		mParams.put("version", "2");		
		putSyncData(obj);
		headers = new HashMap<String, String>();
		
		listener = responseListener;		
	}
	 
	/**
	 * A null obj adds nothing. Each add_* key is sent only when its array is non-null and
	 * non-empty, holding Gson's JSON array of those records, so a missing or empty array leaves
	 * the key out instead of sending an empty list.
	 */
	private void putSyncData(OutSyncDataModel obj)
	{
		if(obj!=null)
		{			
			if (obj.calendars != null && obj.calendars.length > 0)
			{
				String calendar_arr = gson.toJson(obj.calendars);				
				mParams.put("add_calendar", calendar_arr);				
			}
			
			if (obj.appointments != null && obj.appointments.length > 0)
			{
				String app_arr = gson.toJson(obj.appointments);
				mParams.put("add_appointments", app_arr);
			}
			
			if (obj.consultations != null && obj.consultations.length > 0)
			{
				String consult_arr = gson.toJson(obj.consultations);
				mParams.put("add_consultations", consult_arr);
			}
			
			if (obj.treatments != null && obj.treatments.length > 0)
			{
				String treat_arr = gson.toJson(obj.treatments);
				mParams.put("add_treatments", treat_arr);
			}
			
			if (obj.investigations != null && obj.investigations.length > 0)
			{
				String invest_arr = gson.toJson(obj.investigations);
				mParams.put("add_investigations", invest_arr);
			}
						
			// deleted ids are sent as "{id1,id2,...}"
			String strDeleteArray;
			// Worked example: delete_appointments [5, 9] builds "{", "{5,", "{5,9,", the substring
			// drops the trailing comma to give "{5,9", and the closing brace makes "{5,9}". The
			// length > 0 check matters: with no ids the substring would cut the opening brace
			// instead of a comma.
			if(obj.delete_appointments!=null && obj.delete_appointments.length>0)
			{
				strDeleteArray="{";
				for(int i:obj.delete_appointments)
				{
					strDeleteArray+=i;
					strDeleteArray+=",";
				}
				
				strDeleteArray = strDeleteArray.substring(0, strDeleteArray.length() - 1);
				strDeleteArray+="}";
				mParams.put("delete_appointments", strDeleteArray);
			}
			
			// Each remaining delete list repeats the same build, first resetting strDeleteArray to
			// "{".
			if(obj.delete_calendar!=null && obj.delete_calendar.length>0)
			{
				strDeleteArray="{";
				for(int i:obj.delete_calendar)
				{
					strDeleteArray+=i;
					strDeleteArray+=",";
				}
				
				strDeleteArray = strDeleteArray.substring(0, strDeleteArray.length() - 1);
				strDeleteArray+="}";
				mParams.put("delete_calendar", strDeleteArray);
			}
			
			if(obj.delete_consultations!=null && obj.delete_consultations.length>0)
			{
				strDeleteArray="{";
				for(int i:obj.delete_consultations)
				{
					strDeleteArray+=i;
					strDeleteArray+=",";
				}
				
				strDeleteArray = strDeleteArray.substring(0, strDeleteArray.length() - 1);
				strDeleteArray+="}";
				mParams.put("delete_consultations", strDeleteArray);
			}
			
			if(obj.delete_investigations!=null && obj.delete_investigations.length>0)
			{
				strDeleteArray="{";
				for(int i:obj.delete_investigations)
				{
					strDeleteArray+=i;
					strDeleteArray+=",";
				}
				
				strDeleteArray = strDeleteArray.substring(0, strDeleteArray.length() - 1);
				strDeleteArray+="}";
				mParams.put("delete_investigations", strDeleteArray);
			}
			
			if(obj.delete_treatments!=null && obj.delete_treatments.length>0)
			{
				strDeleteArray="{";
				for(int i:obj.delete_treatments)
				{
					strDeleteArray+=i;
					strDeleteArray+=",";
				}
				
				strDeleteArray = strDeleteArray.substring(0, strDeleteArray.length() - 1);
				strDeleteArray+="}";
				mParams.put("delete_treatments", strDeleteArray);
			}
		}
	}
	
	private String getPostString()
	{
		String data = "";		
		if (mParams != null) {
			StringBuilder dataBuilder = new StringBuilder();
	        for(String key : mParams.keySet()){
	            if(dataBuilder.length() > 0){
	                dataBuilder.append("&");
	            }
	            dataBuilder.append(key);
	            dataBuilder.append("=");
	            dataBuilder.append(mParams.get(key));
	        }
	        data = dataBuilder.toString();
		}
		return data;
	}

	
	@Override
    public Map<String, String> getParams() {
		Map<String, String> params = null;
        try {
        	// Returns the live map, not a copy; super.getParams() is reached only if the map is
        	// null, and an AuthFailureError from it is printed and yields null.
        	params = mParams != null ? mParams : super.getParams();
        } catch (AuthFailureError e) {
        	e.printStackTrace();
        }
        return params;
    }

	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // headers is set to an empty map in the constructor and nothing adds to it, so this
        // returns that empty map.
        return headers != null ? headers : super.getHeaders();
    }
	
	@Override
    protected Response<SyncModel> parseNetworkResponse(NetworkResponse response) {
		Response<SyncModel> retResponse = null;
		try {
			// The charset comes from the response's Content-Type via HttpHeaderParser. The decoded
			// text is then mapped by Gson onto SyncModel, and cache data parsed from the response
			// headers goes with the success result.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			retResponse = Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			retResponse = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			e.printStackTrace();			
			retResponse = Response.error(new ParseError(e));
        }
        return retResponse;
    }

    @Override
    protected void deliverResponse(SyncModel response)
    {
        // Skips delivery when no listener was given, so a caller may pass null to ignore the
        // result.
        if (listener != null)
        {
            listener.onResponse(response);
        }
    }

}
