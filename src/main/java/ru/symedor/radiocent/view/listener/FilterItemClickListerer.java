/*
 * Turns a tap on a country or genre list entry into a Handler message. onItemClick reads the item
 * at the tapped position. When that item is a Country or Genre filter, it fills a Bundle with the
 * filter type, filter id and position under the public key constants, which the receiving handler
 * reads back.
 */
package ru.symedor.radiocent.view.listener;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.impl.domain.Country;
import ru.symedor.radiocent.impl.domain.Genre;

public class FilterItemClickListerer implements AdapterView.OnItemClickListener{
	public static final String ID = "id";
	public static final String POSITION = "position";
	public static final String FILTER_TYPE_NM = "filterType";
	public static final String FILTER_TYPE_GENRE = "genre";
	public static final String FILTER_TYPE_COUNTRY = "country";
	private Handler handler;
	
	public FilterItemClickListerer(Handler handler){
		this.handler = handler;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		Bundle data = new Bundle();
		if(obj instanceof IFilter){
			IFilter filter = (IFilter) obj;
			if( obj instanceof Country ){
				data.putString(FILTER_TYPE_NM, FILTER_TYPE_COUNTRY);
				data.putInt(ID, filter.getId());
				data.putInt(POSITION, position);
			}
			if( obj instanceof Genre ){
				data.putString(FILTER_TYPE_NM, FILTER_TYPE_GENRE);
				data.putInt(ID, filter.getId());
				data.putInt(POSITION, position);
			}
		}
		// A message is sent even when the item is neither a Country nor a Genre, in which case its
		// Bundle is empty and the receiver finds no FILTER_TYPE_NM entry.
		Message msg = new Message();
		msg.setData(data);
		handler.sendMessage(msg);
	}

}
