/*
 * Decodes a list of drawable resource IDs into bitmaps on a background thread and hands the
 * finished task back to a weakly held handler. Callers add IDs while the task is still pending,
 * execute it, and then read getResult() in onLoadFinished. The result list matches the ID list in
 * order.
 */
package com.pelvirel.android.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

@Deprecated
public class LoadBitmapTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = LoadBitmapTask.class.getSimpleName();
	
	public interface LoadBitmapTaskHandler {
		void onLoadFinished(LoadBitmapTask task);
	}
	
	protected WeakReference<LoadBitmapTaskHandler> handlerRef_;
	protected Resources resources_;
	/**
	 * Filled only before execution, because doInBackground reads it off the main thread. Later
	 * additions are refused by the PENDING checks.
	 */
	protected ArrayList<Integer> resourceIds_;
	protected ArrayList<Bitmap> result_;
	
	public LoadBitmapTask(LoadBitmapTaskHandler handler, Resources resources) {
		handlerRef_ = new WeakReference<LoadBitmapTaskHandler>(handler);
		resources_ = resources;
		resourceIds_ = new ArrayList<Integer>();
	}

	@Override
	protected ArrayList<Bitmap> doInBackground(Void... params) {
		int count = resourceIds_.size();
		// Holds one entry per ID in the same order. If BitmapFactory cannot decode an ID, that
		// entry is null, so indices still line up with getResourceIds().
		ArrayList<Bitmap> result = new ArrayList<Bitmap>(count);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				int resourceId = resourceIds_.get(i);
				Bitmap bmp = BitmapFactory.decodeResource(resources_, resourceId);
				result.add(bmp);
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPreExecute() {
		;
	}
	
	@Override
	protected void onProgressUpdate(Void... progress) {
		;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Bitmap> result) {
		// Stored before the callback so the handler can read getResult(). The handler is skipped
		// if it has already been garbage-collected.
		result_ = result;
		if (handlerRef_ != null) {
			LoadBitmapTaskHandler handler = handlerRef_.get();
			if (handler != null) {
				handler.onLoadFinished(this);
			}
		}
	}
	
	public void addResourceId(int resourceId) {
		if (getStatus() == Status.PENDING) {
			resourceIds_.add(resourceId);
		}
	}
	
	public void addResourceIdAll(Collection<Integer> resourceIds) {
		if (getStatus() == Status.PENDING) {
			resourceIds_.addAll(resourceIds);
		}
	}
	
    public Resources getResources() {
		return resources_;
	}
    
    public ArrayList<Bitmap> getResult() {
		return result_;
	}
    
	public ArrayList<Integer> getResourceIds() {
		return resourceIds_;
	}
}
