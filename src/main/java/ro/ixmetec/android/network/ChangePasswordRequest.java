/*
 * Sends a password change to the web service as a form-encoded Volley POST and turns the JSON
 * reply into a GenericResponse. The constructor adds user_id, old_password and new_password to the
 * map from LocalUtils.getGeneralParams. Volley reads that map through getParams to build the body,
 * hands the raw reply bytes to parseNetworkResponse, and passes a parsed result to
 * deliverResponse, which forwards it to the success listener. A reply that cannot be decoded or
 * parsed becomes a ParseError and goes to the error listener given to the superclass.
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

import ro.ixmetec.android.models.GenericResponse;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * Request implementation that changes the user password on server.
 *
 */
public class ChangePasswordRequest extends Request<GenericResponse>{

	private final Gson gson = new Gson();
	private final Class<GenericResponse> clazz = GenericResponse.class;
	private final HashMap<String, String> headers;
	private final Response.Listener<GenericResponse> listener;
	/**
	 * The only parameter map of this request; getParams returns this same object, so every key put
	 * into it here or in the constructor is sent.
	 */
	private final HashMap<String, String> mParams = LocalUtils.getGeneralParams();
	
	/**
	 * Prepare the request to the Change Password web service.
	 *
	 * @param userId - the server id of the user
	 * @param oldPassword - the current password
	 * @param newPassword - the new password
	 * @param responseListener listener to the on success action
	 * @param errorListener listener to the on error action
	 */
	public ChangePasswordRequest(int userId, String oldPassword, String newPassword, Response.Listener<GenericResponse> responseListener, Response.ErrorListener errorListener) {
		super(Method.POST, "https://api.example/app/ws/ChangePassword", errorListener);
		// The id is sent as its String.valueOf text.
		mParams.put("user_id", String.valueOf(userId));
		// Values are stored as given; Volley URL-encodes each key and value when it builds the
		// body, so a password such as "a&b" is sent as a%26b and arrives intact.
		mParams.put("old_password", oldPassword);
		mParams.put("new_password", newPassword);
		
		headers = new HashMap<String, String>();
		
		listener = responseListener;		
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
        	// The constructor has already written into mParams, so it is not null here and is
        	// returned; the AuthFailureError catch only covers the superclass call.
        	params = mParams != null ? mParams : super.getParams();
        } catch (AuthFailureError e) {
        	e.printStackTrace();
        }
        return params;
    }

	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }
	
	@Override
    protected Response<GenericResponse> parseNetworkResponse(NetworkResponse response) {
		Response<GenericResponse> retResponse = null;
		try {
			// When the Content-Type header names no charset, Volley's parseCharset falls back to
			// ISO-8859-1, and the bytes are decoded with that.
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
    protected void deliverResponse(GenericResponse response)
    {
        if (listener != null)
        {
            listener.onResponse(response);
        }
    }

}
