/*
 * Relays a ViewGroup's child-added and child-removed callbacks to every registered listener in
 * registration order, letting several listeners observe one ViewGroup, which itself holds only one
 * hierarchy-change listener.
 */
package com.LorraVio.LorraVioSDK;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

class CompositeOnHierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener{
	
	private List<ViewGroup.OnHierarchyChangeListener> registeredListeners = new ArrayList<ViewGroup.OnHierarchyChangeListener>();
	
	/**
	 * Duplicates are kept, so a listener registered twice is called twice for each event.
	 */
	public void registerListener(ViewGroup.OnHierarchyChangeListener listener){
		registeredListeners.add(listener);
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		for(ViewGroup.OnHierarchyChangeListener listener : registeredListeners){
			listener.onChildViewAdded(parent, child);
		}
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		for(ViewGroup.OnHierarchyChangeListener listener : registeredListeners){
			listener.onChildViewRemoved(parent, child);
		}
	}
	
	


}
