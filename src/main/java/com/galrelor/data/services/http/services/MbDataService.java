package com.galrelor.data.services.http.services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.Application;
import com.weldaza.fma.util.HttpUtil;
import com.google.gson.Gson;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.connect.utils.DeviceUtils;
import com.galrelor.connect.utils.Endpoint;
import com.galrelor.connect.utils.MBVolleyUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.domain.RefreshTokenModel;
import com.galrelor.domain.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class MbDataService {

	private static MbDataService serviceInstance;
	private Gson thisGson;
	private ArrayList<MBRequest<?>> queuedRequests;
	
	private static final Context _context = Application.getInstance();

    private static int searchId = -1;
    private static boolean searchIdActive = false;


	private TokenService tokenService;
	private UserService userService;
	private LocationService locationService;
	private ClassService classService;
	private AppointmentService appointmentService;
	private EnrollmentService enrollmentService;
	private ShoppingService shoppingService;
	private ReviewsService reviewsService;
	
	public static final String EXTERNAL_HEADER_KEY = "connect-string";
	public static final String EXTERNAL_HEADER_VALUE = "Y29ubmVjdA==";
	public static final String BEARER_TOKEN_PREFIX = "Bearer ";
	public static final String AUTHORIZATION_HEADER_KEY = "Authorization";
    private static final String SITE_ID_HEADER_KEY = "SiteId";
    private static final String USER_AGENT_HEADER_KEY = "User-Agent";

	/*
	 * This is the Volley queue
	 */
	private RequestQueue requestQueue;

	/*
	 * This is the volley queue used specifically to ignore the SSL pinning when downloading third party images
	 */
	private RequestQueue noPinningRequestQueue;
	private ImageLoader imageLoader;
	private boolean refreshTokenInProgress;
	
	private static FragmentActivity currentActivity;
	
	/* 
	 * Gets the Gson object used for serializing/deserializing JSON objects.
	 * This is the gson object used by the service to parse objects. Typically you
	 * would only use this method if you were using something like the Gson Request.
	 */
	public Gson getGsonInstance(){
		return thisGson;
	}
    public static void setSearchId(int searchId) {
        MbDataService.searchId = searchId;
    }
    public static int  getSearchId() {
        return MbDataService.searchId;
    }

    public static boolean isSearchIdActive() {
        return searchIdActive;
    }

    public static synchronized void setSearchIdActive(boolean searchIdActive) {
        MbDataService.searchIdActive = searchIdActive;
    }

	public static synchronized void setCurrentActivity(FragmentActivity currentActivity) {
		MbDataService.currentActivity = currentActivity;
	}
	
	public static FragmentActivity getCurrentActivity(){
		return MbDataService.currentActivity;
	}

	/**
	 * Clears the reference only when it is the same instance, so an activity that finishes late
	 * does not clear a newer current activity.
	 */
	public static void removeIfCurrentContext(FragmentActivity mbActivity){
		if(currentActivity != null && currentActivity == mbActivity){
			currentActivity = null;
		}
	}

	/*
	 * The MB Data service is managed as a singleton so that it's 
	 * easy to access our services like token management, user management, 
	 * etc.
	 */
	private MbDataService(){
		thisGson = new Gson();
		queuedRequests = new ArrayList<MBRequest<?>>();
		// Runs during singleton construction with the application context, so the main queue
		// exists before any request method can be called.
		initializeVolleyRequestQueueWithContext(_context);
	}
	
	/*
	 * Attempts to cancel a provided request by cancelling every queued request with the same URL.
	 */
	public void cancelRequest(final GsonRequest<?> toCancelRequest){
		if(toCancelRequest != null) {
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {

				@Override
				public boolean apply(Request<?> request) {
					// Matching is by URL only, so every queued request with the same URL is
					// cancelled, not just this instance.
					return (request.getUrl().equals(toCancelRequest.getUrl()));
				}
				
			});
		}
	}

	/*
	 * This method calls cancelAll on the request queue and passes in 
	 * an identifier, the calling activity, by which to cancel 
	 * the intended requests to clear. Requests whose tag is that activity are cancelled.
	 */
	public void cancelRequests(final Activity context){
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {
			
			@Override
			public boolean apply(Request<?> request) {
				// Compared by reference; only requests tagged with this exact activity instance
				// are cancelled.
				return (request.getTag() == context);
			}
		});
	}
		
	public void initializeVolleyRequestQueueWithContext(Context context) {
		// The main queue uses the custom SSL socket factory; all API traffic and the token refresh
		// go through this queue.
		HttpStack stack = new HurlStack(null, MBVolleyUtils.getMboSslSocketFactory());
		requestQueue = Volley.newRequestQueue(context, stack);
	}

	/**
	 * Sets the request queue to the value provided.
	 */
	public void setRequestQueue(RequestQueue rq){
		requestQueue = rq;
	}

	public void initializeVolleyNoPinningRequestQueue(Context context) {
            HttpStack stack;
            // A plain HurlStack without the custom socket factory, used for third-party image
            // downloads.
            stack = new HurlStack();
            noPinningRequestQueue = Volley.newRequestQueue(context, stack);
	}

    public void initializeImageLoader() {
        // Images load through the no-pinning queue, which is created on first use.
        imageLoader = new ImageLoader(this.getNoPinningRequestQueue(),
                new ImageLoader.ImageCache() {

                    // The LruCache is sized by entry count, not bytes, so it holds at most 50
                    // bitmaps of any size.
                    private final LruCache<String, Bitmap> cache =
                            new LruCache<String, Bitmap>(50);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized MbDataService getServiceInstance(){
		if(serviceInstance == null){
			serviceInstance = new MbDataService();
		}
		return serviceInstance;
	}

	/*
	 * Load, or create, the AppointmentService
	 */
	
	public synchronized AppointmentService loadAppointmentService(){
		if(appointmentService == null){
			appointmentService = new AppointmentService(this);
		}
		return appointmentService;
	}

	/*
	 * Load, or create, the TokenService
	 */
	
	public synchronized TokenService loadTokenService(){
		if(tokenService == null){
			tokenService = new TokenService(this);
		}
		return tokenService;
	}

	/*
	 * Load, or create, the UserService
	 */
	
	public synchronized UserService loadUserService(){
		if(userService == null){
			userService = new UserService(this);
		}
		return userService;
	}

	/*
	 * Load, or create, the LocationService
	 */
	
	public synchronized LocationService loadLocationService(){
		if(locationService == null){
			locationService = new LocationService(this);
		}
		return locationService;
	}

	/*
	 * Load, or create, the ClassService
	 */
	
	public synchronized ClassService loadClassService(){
		if(classService == null){
			classService = new ClassService(this);
		}
		return classService;
	}

	/**
	 * Load, or create, the ReviewsService
	 */

	public synchronized ReviewsService loadReviewsService(){
		if(reviewsService == null){
			reviewsService = new ReviewsService(this);
		}
		return reviewsService;
	}

	/*
	 * Load, or create, the EnrollmentService
	 */
	
	public synchronized EnrollmentService loadEnrollmentService(){
		if(enrollmentService == null){
			enrollmentService = new EnrollmentService(this);
		}
		return enrollmentService;
	}

	/*
	 * Load, or create, the ShoppingService
	 */
	
	public synchronized ShoppingService loadShoppingService(){
		if(shoppingService == null){
			shoppingService = new ShoppingService(this);
		}
		return shoppingService;
	}
	

	/*
	 * This method is used to clear all requests from the queue
	 */
	public void clearRequests(){
		
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {
			
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	public HashMap<String, String> getBaseHeaders(){
		HashMap<String, String> result = new HashMap<String, String>();
		// Basic auth built from the endpoint's base header, used when no user token applies, such
		// as the token refresh call.
		result.put(AUTHORIZATION_HEADER_KEY, "Basic " + ApiCallUtils.getEndpoint().baseHeader);
		result.put(USER_AGENT_HEADER_KEY, getUserAgent());
		attachExternalAllowanceHeader(result);
		return result;
	}
	
	public HashMap<String, String> getBaseHeaders(Token toBeUsedToken) {
		HashMap<String, String> result = new HashMap<String, String>();
		// toBeUsedToken must be non-null; its access token is dereferenced directly.
		result.put(AUTHORIZATION_HEADER_KEY, BEARER_TOKEN_PREFIX + toBeUsedToken.getAccess_token());
		result.put(USER_AGENT_HEADER_KEY, getUserAgent());
		attachExternalAllowanceHeader(result);
		return result;
	}

	public HashMap<String, String> getBaseHeaders(Token toBeUsedToken, String subscriberID) {
		HashMap<String, String> result = getBaseHeaders(toBeUsedToken);
		// Put after the base headers are built, so SiteId is always present in the result, even
		// when subscriberID is null.
		result.put(SITE_ID_HEADER_KEY, subscriberID);
		return result;
	}

	public static void attachExternalAllowanceHeader(Map<String, String> headerMap){
		// The extra header is added only when the endpoint is DEVELOPMENT; other endpoints get no
		// extra header.
		if(ApiCallUtils.getEndpoint().equals(Endpoint.DEVELOPMENT)){
			headerMap.put(EXTERNAL_HEADER_KEY, EXTERNAL_HEADER_VALUE);
		}
	}

	public HashMap<String, String> getBaseHeadersWithToken() {
		HashMap<String, String> result = new HashMap<String, String>();
		// Without a stored user token, the result has only the User-Agent header, with no
		// Authorization and no external allowance header.
		Token userToken = MBAuth.getUserToken();
		result.put(USER_AGENT_HEADER_KEY, getUserAgent());
		if( userToken != null){
			result.put(AUTHORIZATION_HEADER_KEY, BEARER_TOKEN_PREFIX + userToken.getAccess_token());
			attachExternalAllowanceHeader(result);
		} 
		return result;
	}
	
	public HashMap<String, String> getBaseHeadersWithToken(String subscriberID){
		HashMap<String, String> result = getBaseHeadersWithToken();
		result.put(SITE_ID_HEADER_KEY, subscriberID);
		return result;
	}

    private String getUserAgent() {
        return HttpUtil.getUserAgent();
    }

	private void resendQueuedRequests(Token token, Context context) {
		ArrayList<MBRequest<?>> pending = new ArrayList<MBRequest<?>>(queuedRequests);
		queuedRequests.clear();
		for(MBRequest<?> req : pending){
			req.updateHeader(AUTHORIZATION_HEADER_KEY, "Bearer " + token.getAccess_token());
			wrapRequest(req, context);
		}
	}

	private void failQueuedRequests(VolleyError error) {
		refreshTokenInProgress = false;
		ArrayList<MBRequest<?>> pending = new ArrayList<MBRequest<?>>(queuedRequests);
		queuedRequests.clear();
		for(MBRequest<?> req : pending){
			req.deliverError(error);
		}
	}
	
	/*
	 * This method takes a request, determines if the token needs to be refreshed, refreshes appropriately, sets the header, 
	 * and adds to the request queue.
	 */
	
	public void wrapRequest(final MBRequest<?> request, final Context context){

        final Token tempToken = MBAuth.getUserToken();

        final Token.TokenState tempTokenState;
		
		 //this could be waiting for our re-authentication
		 boolean isAuthenticating = refreshTokenInProgress;
		
		 //we have a token but it has expired and we might be waiting for our auth reply.
		 boolean isExpired = (tempToken != null && tempToken.isExpired());
		
		
		//adding request to the queue. The request will be sent once we finish authenticating
		if(isAuthenticating && isExpired){
			Timber.d("Queueing request: " + request.getUrl());
			queuedRequests.add(request);
		}else if(isExpired){
			
			// Reaching this branch means isExpired was true, which implies tempToken is non-null;
			// the Access fallback is never taken here. The captured state is reused for the
			// refreshed token below.
			tempTokenState = (tempToken != null ? tempToken.getState() : Token.TokenState.Access);
			
			//clear the user if the token is in the Access state
			if(tempTokenState.equals(Token.TokenState.Access)){
				MBAuth.setUser(null);
			}

			// Set before the token request is queued, so any wrapRequest call made while it is in
			// flight takes the queueing branch instead of starting another refresh.
			refreshTokenInProgress = true;
			Timber.d("Refreshing user token for request: " + request.getUrl());
			// The refresh call uses the Basic base headers, not a bearer header, because the
			// current bearer token is the expired one being replaced.
			String requestBody = getGsonInstance().toJson(new RefreshTokenModel(tempToken.getRefresh_token()));
			GsonRequest<Token> tokenRequest = new GsonRequest<Token>(Request.Method.POST,
					ApiCallUtils.getGenerateTokenURL(), Token.class, 
					getBaseHeaders(), requestBody,
					new Response.Listener<Token>() {
				@Override
				public void onResponse(Token token) {
                    searchIdActive = false;
					if(token != null && token.getAccess_token() != null){
						
						// The refreshed token keeps the state the old token had, so the refresh
						// does not change the kind of session.
						token.setState(tempTokenState);
						
						Timber.d("Refresh Token received: token= " + token.toString());
						MBAuth.setToken(token, tempTokenState);
						
						//adding request to the main queue
						refreshTokenInProgress = false;
						request.updateHeader(AUTHORIZATION_HEADER_KEY, "Bearer " + token.getAccess_token());
						requestQueue.add(request);
						
						//adding queued requests to the main queue
						for(MBRequest<?> req : queuedRequests){
							req.updateHeader(AUTHORIZATION_HEADER_KEY, "Bearer " + token.getAccess_token());
							wrapRequest(req, context);
						}
						// Cleared only after the loop, since wrapRequest may append to this same
						// list while it is being iterated.
						queuedRequests.clear();
					
					} else {						
						//Token was received as null while the user was refreshing their token
						Token userToken = MBAuth.getUserToken();
						if(userToken != null && !userToken.isExpired()){
							request.updateHeader(AUTHORIZATION_HEADER_KEY, "Bearer " + userToken.getAccess_token());
							requestQueue.add(request);
							refreshTokenInProgress = false;
							resendQueuedRequests(userToken, context);
						} else if(DeviceUtils.dataConnectionAvailable(context)){
							Application.getInstance().sendGAEvent("Auth", "TokenExpired");
						
							Timber.d("Token received from refresh call is null, user must log out.");
							refreshTokenInProgress = false;
							MBAuth.logout();
							// The 401 status lets error listeners treat a failed refresh the same
							// way as an unauthorized response from the server.
							VolleyError invalidToken = new VolleyError(new NetworkResponse(401, null, null, false));
							request.deliverError(invalidToken);
							failQueuedRequests(invalidToken);
						} else {
							VolleyError noConnection = new NoConnectionError();
							failQueuedRequests(noConnection);
							request.deliverError(noConnection);
						}
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Timber.e("Token refresh failed");
					failQueuedRequests(error);
					request.deliverError(error);
				}
			});
			// Tagged with the service rather than an activity, so cancelRequests for an activity
			// does not cancel the refresh call.
			tokenRequest.setTag(this);
			// Refresh responses are not cached, so each refresh reaches the server.
			tokenRequest.setShouldCache(false);
			requestQueue.add(tokenRequest);
		}else{
			// With no expired token, no refresh is pending for this request; the flag is reset and
			// the request is sent with whatever headers it already carries.
			refreshTokenInProgress = false;
			requestQueue.add(request);
		}
	}
	
	/*
	 * Returns a generic GsonRequest<T> and properly fills it out with the expected headers and parses.
	 */
	public <T> GsonRequest<T> wrapAsRequest(int method, String url, Class<T> objectClass, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener){
		return wrapAsRequest(method, url, objectClass, headers, null, listener, errorListener);
	}
	
	/*
	 * Same as wrapAsRequest, but the request is added straight to the queue without the token refresh
	 * handling of wrapRequest. The returned GsonRequest can be kept for cancelability.
	 */

	public <T> GsonRequest<T> queueAsRequest(int method, String url, Class<T> objectClass, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener){
		return queueAsRequest(method, url, objectClass, headers, null, listener, errorListener);
	}

	/*
	 * This is the simplest form of building a request. This however requires an externally managed call to wrapRequest
	 * before it goes out the door.
	 */
	
	public <T> GsonRequest<T> buildRequest(int method, String url, Class<T> objectClass, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener){
		return buildRequest(method, url, objectClass, headers, null, listener, errorListener);
	}

	/*
	 * Returns a generic GsonRequest<T> and properly fills it out with the expected headers and parses. The request
	 * is passed through wrapRequest to decide what to do about refreshing tokens or throwing errors.
	 */
	public <T> GsonRequest<T> wrapAsRequest(int method, String url, Class<T> objectClass, Map<String, String> headers, Object toBeParsedBody, Response.Listener<T> listener, Response.ErrorListener errorListener){
		GsonRequest<T> returnRequest = buildRequest(method, url, objectClass, headers, toBeParsedBody,
				listener, errorListener);
		
		// Uses the application context, not a caller's context; it is passed on to the
		// data-connection check in the refresh path.
		wrapRequest(returnRequest, _context);

		return returnRequest;
	}
	
	/*
	 * Same as wrapAsRequest, but the request is added straight to the queue without the token refresh
	 * handling of wrapRequest. The returned GsonRequest can be kept for cancelability.
	 */

	public <T> GsonRequest<T> queueAsRequest(int method, String url, Class<T> objectClass, Map<String, String> headers, Object toBeParsedBody, Response.Listener<T> listener, Response.ErrorListener errorListener){
		GsonRequest<T> returnRequest = buildRequest(method, url, objectClass, headers, toBeParsedBody, listener, errorListener);
		// Bypasses wrapRequest, so an expired token is sent as is and no refresh is attempted.
		requestQueue.add(returnRequest);
		return returnRequest;
	}
	
	/*
	 * This is the simplest form of building a request. This however requires an externally managed call to wrapRequest
	 * before it goes out the door.
	 */
	
	public <T> GsonRequest<T> buildRequest(int method, String url, Class<T> objectClass, Map<String, String> headers, Object toBeParsedBody, Response.Listener<T> listener, Response.ErrorListener errorListener){
		// A null body gives a null request string rather than the JSON text "null".
		String requestBodyAsString = (toBeParsedBody == null ? null : getGsonInstance().toJson(toBeParsedBody));
		return new GsonRequest<T>(method, url, objectClass, headers, requestBodyAsString, listener, errorListener);
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}
	
	public RequestQueue getNoPinningRequestQueue() {
		// Created lazily, so the image loader and image downloads are the only things that create
		// this queue.
		if(noPinningRequestQueue == null)
			initializeVolleyNoPinningRequestQueue(_context);
		return noPinningRequestQueue;
	}

    public ImageLoader getImageLoader() {
        if (imageLoader == null)
            initializeImageLoader();
        return imageLoader;
    }
}
