/*
 * Wraps a Volley error listener and passes each error on to it when one was given. The context
 * argument is accepted but not kept.
 */
package com.galrelor.data.services.http.services.listeners;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.data.services.http.MBRequest;

public class VolleyErrorListener<T> implements Response.ErrorListener {
	private Response.ErrorListener listener;

	public VolleyErrorListener(Context c, Response.ErrorListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
        // Alert listener if passed in
        if (listener != null) {
        	listener.onErrorResponse(error);
        }
    }
    
    public void setRequest(MBRequest<T> req) {
    }

    protected void showErrorDialog(FragmentActivity context) {

    }
}
