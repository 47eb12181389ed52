package com.zentetix.miacore.mcommerce;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallPayloadEndBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MIAShopAPICall.
 */
public class MIAShopAPICall {
	
	/** The http background thread. */
	private HttpBackgroundThread httpBackgroundThread;
	
	/**
	 * Perform api call with args.
	 *
	 * @param args the args
	 * @param success the success
	 * @param failure the failure
	 */
	public void performApiCallWithArgs(JSONObject args, final ShopAPICallEndBlock success, final ShopAPICallEndBlock failure) {
		// decodeArgs calls back at once, so the request is issued before this method returns. A
		// missing endpoint or method reaches performApiCallWithMethod as null.
		decodeArgs(args, new ShopAPICallPayloadEndBlock() {
			
			@Override
			public void onCallback(JSONObject payload, String endpoint, String method) {
				performApiCallWithMethod(method, endpoint, payload, new HttpBackgroundThread.OnDownloadListener() {
					
					@Override
					public void onJSONDownloadListener(ResponseObject response, Class<?> parsedClass, String url, String tag) {
						// A response with no stream goes through onError, so failure receives
						// nulls rather than a parsed body.
						if (response.getInputStream() != null) {
							JSONObject returnJSONObject = null;
							try {
								InputStream is = response.getInputStream();
								String ret = "";
								try 
								{
									// The body is read in 8 KB chunks and decoded as UTF-8. A read
									// error leaves ret as "", and the parse below then decides the
									// outcome.
									byte[] buffer = new byte[8192];
									ByteArrayOutputStream ous = new ByteArrayOutputStream();
									int read = 0;
									while ((read = is.read(buffer)) != -1) 
									{
										ous.write(buffer, 0, read);
										ous.flush();
									}
									ret =ous.toString("UTF-8");
								}
								catch(Exception e) 
								{
									e.printStackTrace();
								}
								// Any exception in parsing or converting leaves returnJSONObject
								// null, which the check below treats as failure.
								HashMap<String,Object> apiResponseHashMap = (HashMap<String, Object>)JSONParser.getInstance().parse(ret, HashMap.class);
								returnJSONObject = JSONUtils.HashMapToJSONObject(apiResponseHashMap);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Failure when there is no object, when an "error" key is present, or
							// when "code" is present and is not the number 200. A numeric 200 and
							// the string "200" both pass. A body without "code" counts as success.
							if ( (returnJSONObject == null) || (returnJSONObject != null && returnJSONObject.has("error")) || (returnJSONObject != null && returnJSONObject.has("code") && returnJSONObject.opt("code") != null && returnJSONObject.optDouble("code") != 200) ) {
								if (failure != null) {
									// The same object is passed as both the error and the response
									// argument.
									failure.onCallback(returnJSONObject, returnJSONObject, false);
								}
							} else if (success != null) {
								success.onCallback(null, returnJSONObject, true);
							} else if (failure != null) {
								failure.onCallback(returnJSONObject, returnJSONObject, false);
							}
						} else {
							onError(response, parsedClass, url);
						}
					}
					
					@Override
					public void onImageDownloadComplete(ResponseObject response, int array_size, int actual_pos, Class<?> parsedClass, String url, String tag) {
					
					}

					@Override
					public void onError(ResponseObject response, Class<?> parsedClass, String url) {
						if (failure != null) {
							// Transport failures carry no error detail; both arguments are null.
							failure.onCallback(null, null, false);
						}
					}
				});
			}
		});
		
	}
	
	/**
	 * Perform api call with method.
	 *
	 * @param tag the request method, GET or POST
	 * @param url the endpoint url
	 * @param postParams the params
	 * @param onDownloadListener the on download listener
	 */
	private void performApiCallWithMethod(String tag, String url, JSONObject postParams, HttpBackgroundThread.OnDownloadListener onDownloadListener) {
		// url is a path such as "/v2/ecommerce/cart.php". It is joined to this base (the setting
		// app_std_shop_api_base) only after logging.
		String remoteServerUrl = IPConstants.getKeySafely("app_std_shop_api_base");
		// Each call replaces the field, so an instance refers only to its latest request.
		httpBackgroundThread = new HttpBackgroundThread(MIAShopCartService.getService(), "", onDownloadListener);
		
		
		// setting items shared by POST or GET
		httpBackgroundThread.setTag(tag);
		httpBackgroundThread.setResp_type(11);
		httpBackgroundThread.setShowDialog(false);
		
		
		// check if method is GET
		if (tag.equalsIgnoreCase("GET")) {
			// HTTPS GET method
			httpBackgroundThread.setReq_mode("GET_HTTPS");
			
			// for GET method, parameters are passed on the URL
			if (url != null) {
				// Guarantees a "?" so params can follow. "/cart.php" becomes "/cart.php?".
				if (! url.contains("?") ) {
					url += "?";
				}
				
				int paramsAdded = 0;
				if (postParams != null) {
					Iterator<String> jsonIterator = postParams.keys();
					while(jsonIterator != null && jsonIterator.hasNext()) {
						String currentKey = jsonIterator.next();
						String currentObjectString = "";
						if (postParams.opt(currentKey) != null) {
							currentObjectString = "" + postParams.opt(currentKey);
						}
						// JSON nulls and the literal text "null" are sent as an empty value,
						// "key=".
						if (currentObjectString == null || currentObjectString.equalsIgnoreCase("null") || currentObjectString.length() == 0) {
							currentObjectString = "";
						}
						
						if (paramsAdded == 0 && !url.endsWith("?") && !url.endsWith("&")) {
							url += "&";
						} else if (paramsAdded > 0) {
							url += "&";
						}
						
						// Keys and values are appended URL-encoded. {a:1,b:"x y"} on "/x?" yields
						// "/x?a=1&b=x+y".
						try {
							url += "" + URLEncoder.encode(currentKey, "UTF-8") + "=" + URLEncoder.encode(currentObjectString, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
						paramsAdded ++;
					}
				}
				
				// userid, token and ccode are added only when the caller did not supply them. The
				// separator depends on whether the url still ends with "?".
				if (!postParams.has("userid")) {
					if (url.contains("?") && (!url.endsWith("?"))) {
						url += "&userid="+MIAShopCartService.getService().getResources().getString(R.string.user_id);
					} else if (url.contains("?") && url.endsWith("?")) {
						url += "userid="+MIAShopCartService.getService().getResources().getString(R.string.user_id);
					} else if (!url.contains("?")) {
						url += "?userid="+MIAShopCartService.getService().getResources().getString(R.string.user_id);
					}
				}
				
				if (!postParams.has("token")) {
					if (url.contains("?") && (!url.endsWith("?"))) {
						url += "&token="+SessionProvider.getSessionToken(MIABundle.getInstance().getApplicationContext());
					} else if (url.contains("?") && url.endsWith("?")) {
						url += "token="+SessionProvider.getSessionToken(MIABundle.getInstance().getApplicationContext());
					} else if (!url.contains("?")) {
						url += "?token="+SessionProvider.getSessionToken(MIABundle.getInstance().getApplicationContext());
					}
				}
				
				if (!postParams.has("ccode")) {
					if (url.contains("?") && (!url.endsWith("?"))) {
						url += "&ccode="+LocaleUtils.getInstance().getLocale(MIABundle.getInstance().getApplicationContext()).getLanguage();
					} else if (url.contains("?") && url.endsWith("?")) {
						url += "ccode="+LocaleUtils.getInstance().getLocale(MIABundle.getInstance().getApplicationContext()).getLanguage();
					} else if (!url.contains("?")) {
						url += "?ccode="+LocaleUtils.getInstance().getLocale(MIABundle.getInstance().getApplicationContext()).getLanguage();
					}
				}
				
				// m-commerce environment
				url += "&env=dev";
			}
			
			
		} else if (tag.equalsIgnoreCase("POST")) {
			// using HTTPS POST
			httpBackgroundThread.setReq_mode("POST_HTTPS");
			
			// for POST method, params are set as POST params
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Unlike GET, the userid, token, ccode and env pairs below are appended even when the
			// caller's params already hold those keys. The list can then carry a key twice.
			if (postParams != null) {
				Iterator<String> jsonIterator = postParams.keys();
				
				while(jsonIterator.hasNext()) {
					String currentKey = jsonIterator.next();
					Object value = postParams.opt(currentKey);
					String valueString = "";
					if (value != null) {
						valueString = value.toString();
					}
	    		    nameValuePairs.add(new BasicNameValuePair(currentKey, valueString));
				}
			}
			// userid taken from the app resources
			nameValuePairs.add(new BasicNameValuePair("userid", MIAShopCartService.getService().getResources().getString(R.string.user_id)));
			nameValuePairs.add(new BasicNameValuePair("token",SessionProvider.getSessionToken(MIABundle.getInstance().getApplicationContext())));
			nameValuePairs.add(new BasicNameValuePair("ccode",LocaleUtils.getInstance().getLocale(MIABundle.getInstance().getApplicationContext()).getLanguage()));
			
			// m-commerce environment
			nameValuePairs.add(new BasicNameValuePair("env", "dev"));
    		
    		httpBackgroundThread.setPostParams(nameValuePairs);
			
		}

		// the query string carries the session token, so it is kept out of the log
		String loggedUrl = (url != null && url.contains("?")) ? url.substring(0, url.indexOf("?")) : url;
		Logger.onChannel(Channel.DEBUG, "# m-commerce url : "+loggedUrl);
		
			// Prefixing happens after logging, so the log shows the relative path only.
			url = "" + remoteServerUrl + url;
		
		httpBackgroundThread.setUrl(url);
		// http background thread execution
		httpBackgroundThread.run();
	}
	
	/**
	 * Decode apiCall args.
	 *
	 * @param args the args
	 * @param shopAPICallPayloadEndBlock the shop api call payload end block
	 */
	private void decodeArgs(JSONObject args, ShopAPICallPayloadEndBlock shopAPICallPayloadEndBlock) {
		// Absent keys stay null. params is always non-null when the callback runs.
		String endpoint = null;
		String method = null;
		JSONObject params = null;
		
		if (args.has("endpoint")) {
			endpoint = args.optString("endpoint");
		}
		if (args.has("method")) {
			method = args.optString("method");
		}
		if (args.has("params")) {
			params = args.optJSONObject("params");
		}
		
		if (params == null) {
			params = new JSONObject();
		}
		
		try {
			// Always set, and it overwrites any force_qty_increase the caller passed.
			params.put("force_qty_increase", 1);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		if (args.has("session_id")) {
			try {
				// The session id travels as an ordinary request parameter, as a query value for
				// GET or a POST pair.
				params.put("session_id", args.optString("session_id"));
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
		
		if (shopAPICallPayloadEndBlock != null) {
			shopAPICallPayloadEndBlock.onCallback(params, endpoint, method);
		}
		
	}
	/**
	 * Regenerate current cart.
	 *
	 * @param success the success
	 * @param failure the failure
	 */
	public static void regenerateCurrentCart(ShopAPICallEndBlock success, ShopAPICallEndBlock failure) {
		// Stands in for whichever block the caller left null. Because it ignores its arguments, it
		// clears the stored cart session id and the test channel on success as well as on failure.
		ShopAPICallEndBlock failover = new ShopAPICallEndBlock() {
			
			@Override
			public void onCallback(Object error, JSONObject response, boolean success) {
				
				ObjectStore objectStore = new ObjectStore(MIABundle.getInstance().getApplicationContext());
				objectStore.remove("cart_session_id");
				// Remove Service Channel for testing
				MIAShopCartService.getService().removeChannelWithId("testChannel");
			}
		};
		
		JSONObject args = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			// Supplying userid here means the GET path does not append a second one.
			params.put("userid", MIABundle.getInstance().getResources().getString(R.string.user_id));
			params.put("regenerate_session", 1);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		try {
			args.put("method", "GET"); 
			args.put("endpoint", MIAShopCartService.CART_ENDPOINT); 
			args.put("params", params);
			
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		MIAShopAPICall miaShopAPICall = new MIAShopAPICall();
		// Both blocks may be the same failover instance if both were passed as null.
		miaShopAPICall.performApiCallWithArgs(args, (success == null) ? failover : success, (failure == null) ? failover : failure);
	}
	
}
