/*
 * Builds Volley requests for the user account endpoints and hands them to the shared
 * MbDataService, which supplies the Gson instance, headers, the current activity tag and the
 * request queue. Each call is asynchronous: the method returns at once, and the result or failure
 * arrives later through the Listener and ErrorListener passed in. Bodies are serialized with the
 * shared Gson, and URLs come from ApiCallUtils. Many URLs are keyed by the id of the signed-in
 * user, read through getUser(). Some requests go through wrapRequest or wrapAsRequest, while
 * others are added straight to the request queue.
 */
package com.galrelor.data.services.http.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.weldaza.fma.Application;
import com.google.gson.Gson;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.ConnectGsonRequest;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.BillingInfoItem;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.ProfileImageResponse;
import com.galrelor.domain.ThirdPartyProviderSignUpModel;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.galrelor.domain.UserSite;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;
import com.galrelor.domain.user.action.UserActionContext;

public class UserService {
	/**
	 * Taken from the Application singleton rather than from an activity, and passed to each
	 * wrapRequest call in this class.
	 */
	private Context _context;
    private MbDataService mbDataService;
	
	public UserService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
        // The context is read once here, so every later request reuses this value.
        _context = Application.getInstance();
	}

    /**
     * Create a user with the specified enrollment data.
     */
    public void createUser(String subscriberID, User model, Token token, Listener<Integer> callback, ErrorListener failCallback) {
    	// Unlike most methods here, the headers come from the token and subscriber id the caller
    	// passes in, not from getBaseHeadersWithToken(). The response body is parsed as a single
    	// Integer.
    	Gson gson = mbDataService.getGsonInstance();
		String body;
		body = gson.toJson(model);
        GsonRequest<Integer> req = new GsonRequest<Integer>(Request.Method.POST, ApiCallUtils.getCreateUserURL(), Integer.class,
        		mbDataService.getBaseHeaders(token, subscriberID), body, callback, failCallback);
        // Tagging with the current activity lets the queue cancel every request carrying that tag
        // at once, for example through RequestQueue.cancelAll(tag).
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.wrapRequest(req, _context);
    }

    public void createUserViaThirdPartyProvider(String subscriberID, Token userToken, String socialPlatform, String authToken, Response.Listener<ThirdPartyProviderSignUpModel> callback, Response.ErrorListener failCallback) {
        Gson gson = mbDataService.getGsonInstance();
        // The create and link methods send the same platform and auth-token pair and expect the
        // same model type back. Only the URL differs between them.
        String body = gson.toJson(new ThirdPartyProviderSignUpModel(socialPlatform, authToken));
        GsonRequest<ThirdPartyProviderSignUpModel> req = new GsonRequest<ThirdPartyProviderSignUpModel>(Request.Method.POST, ApiCallUtils.getCreateUserViaThirdPartyProviderUrl(), ThirdPartyProviderSignUpModel.class,
                mbDataService.getBaseHeaders(userToken, subscriberID), body, callback, failCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.wrapRequest(req, _context);
    }

    public void linkExistingThirdPartyProvider(String subscriberID, Token userToken, String socialPlatform, String authToken, Listener<ThirdPartyProviderSignUpModel> callback, ErrorListener failCallback) {
        Gson gson = mbDataService.getGsonInstance();
        String body = gson.toJson(new ThirdPartyProviderSignUpModel(socialPlatform, authToken));
        GsonRequest<ThirdPartyProviderSignUpModel> req = new GsonRequest<ThirdPartyProviderSignUpModel>(Request.Method.POST, ApiCallUtils.getLinkUserViaThirdPartyProviderUrl(), ThirdPartyProviderSignUpModel.class,
                mbDataService.getBaseHeaders(userToken, subscriberID), body, callback, failCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.wrapRequest(req, _context);
    }
	
    public void getUserData(Listener<User> callback, ErrorListener failureCallback) {
        GsonRequest<User> req = new GsonRequest<User>(Request.Method.GET, ApiCallUtils.getGetUserDataURL(), User.class,
        		mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.wrapRequest(req, _context);
    }
    
    public void syncUserData(Listener<Void> callback, ErrorListener failureCallback) {
        // getUser() never returns null, so reading the id here cannot throw when no user is signed
        // in; the id then comes from a freshly made User. The request is added straight to the
        // queue, not through wrapRequest.
        GsonRequest<Void> req = new GsonRequest<Void>(Request.Method.POST, ApiCallUtils.getSyncUserURL(getUser().getId()), Void.class,
        		mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.getRequestQueue().add(req);
    }

    public void resendUserVerificationEmail(String subscriberID, Listener<Void> callback, ErrorListener failureCallback) {
        // Uses the getBaseHeadersWithToken overload that also takes the subscriber id.
        GsonRequest<Void> req = new GsonRequest<Void>(Request.Method.POST, ApiCallUtils.resendUserVerificationEmailURL(getUser().getId()), Void.class,
                mbDataService.getBaseHeadersWithToken(subscriberID), callback, failureCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.wrapRequest(req, _context);
    }

    public Request<Void> updateUserData(User user, Response.Listener<Void> callback, Response.ErrorListener failCallback) {
        // Gson json request
        GsonRequest<Void> req = new GsonRequest<Void>(Request.Method.PUT, ApiCallUtils.updateUserDataURL(this.getUser().getId()), Void.class,
                mbDataService.getBaseHeadersWithToken(), mbDataService.getGsonInstance().toJson(user), callback, failCallback);
        req.setTag(mbDataService.getCurrentActivity());
        // Caching is turned off before the request is handed on.
        req.setShouldCache(false);
        mbDataService.wrapRequest(req, _context);;
        // Returned so the caller can keep a handle on the request, for example to cancel it.
        return req;
    }

    public void getBillingInfo(Response.Listener<BillingInfoItem[]> callback, ErrorListener failureCallback) {
        // No request object is built here. The method, URL, response type, headers and callbacks
        // all go to wrapAsRequest, and no tag is set in this class.
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getBillingInfoUrl(this.getUser().getId()),
                BillingInfoItem[].class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public void addBillingInfo(BillingInfoItem newInfo, Response.Listener<Void> callback, ErrorListener failureCallback) {
        // This overload takes newInfo as a domain object rather than as a JSON string.
        mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getBillingInfoUrl(this.getUser().getId()),
                Void.class, mbDataService.getBaseHeadersWithToken(), newInfo, callback, failureCallback);
    }

    public void removeBillingInfo(long paymentMethodId, Response.Listener<Void> callback, ErrorListener failureCallback) {
        // The URL carries both the user id and paymentMethodId, so it selects one stored method.
        mbDataService.wrapAsRequest(Request.Method.DELETE, ApiCallUtils.removeBillingInfoUrl(this.getUser().getId(),
                paymentMethodId), Void.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public void getUserProfileImage(Listener<ProfileImageResponse> callback, ErrorListener failureCallback) {

        // With no signed-in user, getUser() returns a new User. If the id is 0, nothing is sent
        // and neither callback ever fires, so callers must not wait for one.
        if (this.getUser() != null && this.getUser().getId() != 0) {
            GsonRequest<ProfileImageResponse> req = new GsonRequest<ProfileImageResponse>(Request.Method.GET, ApiCallUtils.getProfileImageUrl(this.getUser().getId()), ProfileImageResponse.class,
                    mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
            req.setTag(mbDataService.getCurrentActivity());
            mbDataService.wrapRequest(req, _context);
        }
    }

    public void requestPasswordChange(String subscriberID,long userId, Token userToken, Listener<Void> callback, ErrorListener failureCallback) {
        // userId comes from the caller rather than from getUser(), so this works without a
        // signed-in user.
        GsonRequest<Void> req = new GsonRequest<Void>(Request.Method.POST, ApiCallUtils.requestPasswordChange(userId), Void.class,
                mbDataService.getBaseHeaders(userToken, subscriberID), callback, failureCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.wrapRequest(req, _context);
    }
    
    public void doesUserExist(String username, Token tokenObject, Listener<User> callback, ErrorListener failCallback) {
        // The headers are built from the token alone, with no subscriber id, and the request
        // bypasses wrapRequest.
        GsonRequest<User> req = new GsonRequest<User>(Request.Method.GET, ApiCallUtils.doesUserExistUrl(username), User.class, 
        		mbDataService.getBaseHeaders(tokenObject), callback, failCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.getRequestQueue().add(req);
    }

    public GsonRequest getUserSites(Response.Listener<UserSite[]> callback, Response.ErrorListener failureCallback) {
        // Returns whatever wrapAsRequest gives back, typed as a raw GsonRequest.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getUserSitesUrl(getUser().getId()),
                UserSite[].class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public Request<WorldRegionCountry[]> getCountryList(Listener<WorldRegionCountry[]> callback, ErrorListener failureCallback) {
        // Uses ConnectGsonRequest instead of GsonRequest, with headers built from
        // MBAuth.getUserToken().
        ConnectGsonRequest<WorldRegionCountry[]> req = new ConnectGsonRequest<WorldRegionCountry[]>(Request.Method.GET,
                ApiCallUtils.getCountryList(), WorldRegionCountry[].class, mbDataService.getBaseHeaders(MBAuth.getUserToken()), callback, failureCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.wrapRequest(req, _context);
        req.setShouldCache(true);
        return req;
    }

    public Request<WorldRegionProvince[]> getProvinceList(WorldRegionCountry country, Listener<WorldRegionProvince[]> callback, ErrorListener failureCallback) {
        ConnectGsonRequest<WorldRegionProvince[]> req = new ConnectGsonRequest<WorldRegionProvince[]>(Request.Method.GET,
                ApiCallUtils.getProvinces(country.getId()), WorldRegionProvince[].class, mbDataService.getBaseHeaders(MBAuth.getUserToken()), callback, failureCallback);
        req.setTag(mbDataService.getCurrentActivity());
        req.setShouldCache(true);
        mbDataService.getRequestQueue().add(req);
        return req;
    }

    public void getUserActionContext(Token tokenObject, String token, Listener<UserActionContext> callback, ErrorListener failureCallback) {
        // token is a link token placed in the URL. It is separate from tokenObject, which only
        // feeds the headers.
        GsonRequest<UserActionContext> req = new GsonRequest<UserActionContext>(Method.GET, ApiCallUtils.getUserActionLinkUrl(token),
                UserActionContext.class, mbDataService.getBaseHeaders(tokenObject), callback, failureCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.getRequestQueue().add(req);
    }

    public void postUserSiteLink(String token, Listener<UserActionContext> callback, ErrorListener failureCallback) {
        // No tag is set, so cancelling by the current activity's tag does not reach this request.
        GsonRequest<UserActionContext> req = new GsonRequest<UserActionContext>(Method.POST, ApiCallUtils.postUserSiteUrl(token),
                UserActionContext.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
        mbDataService.getRequestQueue().add(req);
    }

    public User getUser() {
        // The fallback new User is not stored anywhere. Each call without a signed-in user builds
        // a fresh object.
        User user = MBAuth.getUser();
        if(user == null) {
            user = new User();
        }
        return user;
    }

    public void createEngageUser(String subscriberID, Token engageUserToken, EngageUser model, Listener<User> callback, ErrorListener failCallback) {
        Gson gson = mbDataService.getGsonInstance();
        String body;
        body = gson.toJson(model);
        // The response is parsed as a User, whereas createUser expects an Integer.
        GsonRequest<User> req = new GsonRequest<User>(Request.Method.POST, ApiCallUtils.getCreateEngageUserURL(), User.class,
                mbDataService.getBaseHeaders(engageUserToken, subscriberID), body, callback, failCallback);
        req.setTag(mbDataService.getCurrentActivity());
        mbDataService.wrapRequest(req, _context);
    }


}
