/*
 * Posts a caller-supplied map of tracking fields to a URL and delivers the server's reply as plain
 * text. The constructor keeps a reference to the caller's map, and getParams hands that same map
 * to Volley for the form body. parseNetworkResponse only decodes the bytes with the response
 * charset, and deliverResponse passes the string to the listener if one was given.
 */
package ro.ixmetec.android.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Request implementation that handles the tracking requests to the server.
 * 
 */
public class TrackingRequest extends Request<String>{

	private final Class<String> clazz = String.class;
	private final HashMap<String, String> headers;
	private final Response.Listener<String> listener;
	private final HashMap<String, String> mParams;
	
	/**
	 * Make a TrackingRequest to the given URL that will return a String.
	 * 
	 * @param url - URL where the request goes
	 * @param data - the outgoing data
	 * @param responseListener handler for the server response
	 * @param errorListener error handling
	 */
	public TrackingRequest(String url, HashMap<String, String> data, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		// The caller's map is stored by reference, so changes made to it before Volley builds the
		// body still end up in the request.
		mParams = data;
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
        	params = mParams != null ? mParams : super.getParams();
        } catch (AuthFailureError e) {
        	e.printStackTrace();
        }
        return params;
    }

	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Always returns the empty map set in the constructor, since headers is final and never
        // filled.
        return headers != null ? headers : super.getHeaders();
    }
	
	@Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> retResponse = null;
		try {
			// No JSON parsing happens here: the decoded text itself is the result. Any exception,
			// not only an unsupported charset, is turned into a ParseError for the error listener.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			retResponse = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			retResponse = Response.error(new ParseError(e));
		} catch (Exception e) {			
			retResponse = Response.error(new ParseError(e));		
		}
        return retResponse;
    }

    @Override
    protected void deliverResponse(String response)
    {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

}
