/*
 * Base class for providers that fetch data with a server request and turn the response into a list
 * adapter. startRequest cancels any running request and executes a new one from createRequest,
 * with this object as its listener. On success, if a listener is registered, a background thread
 * calls waitForOtherThreads and then posts to the handler, which builds the adapter and passes it
 * to the listener. Errors go straight to the listener with a message from the subclass. The last
 * adapter is kept so subclasses can refill it instead of creating a new one.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.views.fragments.adapters.listeners.AsyncListProviderListener;

import java.util.Date;

public abstract class AsyncListAdapterProvider<K, T extends BaseMindBodyResponse> implements Response.Listener<T>, Response.ErrorListener {
	

    protected K params;
    
    private MBOTab mboTab;
    
    /**
     * A Handler made without a Looper argument binds to the thread that constructs the provider,
     * so adapters are built and listeners called there; that thread must have a Looper.
     */
    protected Handler mHandler = new Handler();
    
    private AsyncListProviderListener listener;
    
    private SOAPServerRequestAbstract<K, T> request;
    
    private Context context;
    
    /**
     * Holds the last built adapter or one given through setAdapter; subclasses cast and reuse it.
     */
    private ListAdapter adapter;
    
    /**
     * Null until setDateParam is called; subclasses that read it in createRequest need it set
     * before startRequest.
     */
    protected Date startDate;
	
	protected abstract BaseAdapter createListAdapter(T response);
	
	protected abstract SOAPServerRequestAbstract<K, T> createRequest();
	
	protected abstract String getErrorMessageFromException(Exception exception);
	
	public AsyncListAdapterProvider(Context ctx, MBOTab mboTab) {
		this.context = ctx;
		this.mboTab = mboTab;
	}
	
	public void startRequest() {
		if (this.request != null) {
			this.request.cancel();
		}
		
		// createRequest can have side effects, such as starting a waitlist request in a subclass.
		request = createRequest();
		request.execute();
	}
	
	public void cancelRequest() {
		// Unlike startRequest, this also drops the reference, so a later cancelRequest does
		// nothing.
		if (this.request != null) {
			this.request.cancel();
			this.request = null;
		}
	}
	
	/**
	 * Runs on the background thread before the adapter is built; subclasses override it to block
	 * until their other requests finish.
	 */
	protected void waitForOtherThreads() { }
	
	public abstract Fragment getFragmentFromListPosition(ListView l, int position);
	
	public Fragment getFragmentFromListPosition(ExpandableListView l, int groupPosition, int childPosition) { return null; }
	
	public AsyncListProviderListener getAsyncListAdapterListener() {
		return this.listener;
	}
	
	public void setAsyncListAdapterListener(AsyncListProviderListener listener) {
		this.listener = listener;
	}

	@Override
    public void onResponse(final T response) {
		// With no listener the response is dropped and the stored adapter stays as it was.
		if (this.listener != null) {
	    	// A separate thread keeps a blocking waitForOtherThreads from holding up the thread
	    	// that delivered the response.
	    	Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
			        waitForOtherThreads();			    

			        mHandler.post(new Runnable() {					
						@Override
						public void run() {
							// Building and storing the adapter happens on the handler's thread,
							// the same thread that calls the listener.
							adapter = createListAdapter(response);
					        listener.onAsyncCallSuccess(AsyncListAdapterProvider.this, adapter);
						}
					});

				}
	    	});
	    	t.start();
		}
    }
	
	@Override
	 public void onErrorResponse(VolleyError error) {
		if (this.listener != null) {
			// Errors skip waitForOtherThreads and the handler and are reported at once on the
			// delivering thread.
			listener.onAsyncCallError(this, getErrorMessageFromException(error));
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	protected Context getContext() {
		return context;
	}
	
	public void setDateParam(Date date) {
		this.startDate = date;
	}
	
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}
	
	protected ListAdapter getAdapter() {
		return this.adapter;
	}

	public MBOTab getMboTab() {
		return mboTab;
	}

	public void setMboTab(MBOTab mboTab) {
		this.mboTab = mboTab;
	}
}
