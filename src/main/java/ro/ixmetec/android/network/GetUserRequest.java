/*
 * Fetches a user profile as a form-encoded Volley POST to the given URL and maps the JSON reply
 * onto UserModel with Gson. The constructor adds user_id to the map from
 * LocalUtils.getGeneralParams. Volley takes that map through getParams for the body, decodes the
 * reply in parseNetworkResponse, and passes a parsed model to deliverResponse for the success
 * listener. An unsupported charset or malformed JSON becomes a ParseError for the error listener
 * handed to the superclass.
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

import ro.ixmetec.android.models.UserModel;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * Request implementation that gets the user profile from server.
 *
 */
public class GetUserRequest extends Request<UserModel>{

	private final Gson gson = new Gson();
	private final Class<UserModel> clazz = UserModel.class;
	private final HashMap<String, String> headers;
	private final Response.Listener<UserModel> listener;
	private final HashMap<String, String> mParams = LocalUtils.getGeneralParams();
	
	/**
	 * Prepare the request to the Get User web service.
	 *
	 * @param url - URL where the request goes
	 * @param userId - the server id of the user
	 * @param responseListener listener to the on success action
	 * @param errorListener listener to the on error action
	 */
	public GetUserRequest(String url, int userId, Response.Listener<UserModel> responseListener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		// The id is sent as its String.valueOf text.
		mParams.put("user_id", String.valueOf(userId));
		
		headers = new HashMap<String, String>();
		
		// A null listener is allowed: deliverResponse then drops the parsed model.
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
        // headers is the empty map built in the constructor, so no extra header is sent from here.
        return headers != null ? headers : super.getHeaders();
    }
	
	@Override
    protected Response<UserModel> parseNetworkResponse(NetworkResponse response) {
		Response<UserModel> retResponse = null;
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// Gson skips JSON keys that UserModel has no field for.
			retResponse = Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			retResponse = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			e.printStackTrace();			
			// JSON that parses but holds the wrong type for a field also throws
			// JsonSyntaxException and lands here as a ParseError.
			retResponse = Response.error(new ParseError(e));
        }
        return retResponse;
    }

    @Override
    protected void deliverResponse(UserModel response)
    {
        if (listener != null)
        {
            listener.onResponse(response);
        }
    }

}
