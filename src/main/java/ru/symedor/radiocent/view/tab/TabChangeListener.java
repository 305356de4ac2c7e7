/*
 * Forwards tab switches to a Handler as a message whose Bundle holds the chosen tab's TabIdentity
 * ordinal under IDENTYFIER_NM.
 */
package ru.symedor.radiocent.view.tab;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TabHost;

public class TabChangeListener implements TabHost.OnTabChangeListener {
	private Handler handler;
	public static final String IDENTYFIER_NM = "identity";
	
	public TabChangeListener(Handler handler){
		this.handler = handler;
	}
	
	@Override
	public void onTabChanged(String tabId) {
		Message msg = new Message();
		Bundle data = new Bundle();
		// valueOf needs the tab id to match a constant name exactly, so "BOOKMARKS" gives ordinal
		// 1, and any other id throws IllegalArgumentException.
		data.putInt(IDENTYFIER_NM, TabIdentity.valueOf(tabId).ordinal());
		msg.setData(data);
		handler.sendMessage(msg);
	}

}
