/*
 * List adapter for a context menu of icon-and-title rows. It keeps an integer tag that says which
 * menu it serves (song, bookmark or radio) and returns it through getId. Items are appended in
 * order with addItem, and each row is rebuilt from the item at its position.
 */
package ru.symedor.radiocent.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.R;

public class ContextMenuAdapter extends BaseAdapter {
	public static final int SONG_CONTEXT = 0;
	public static final int BOOKMARK_CONTEXT = 1;
	public static final int RADIO_CONTEXT = 2;
	
	private LayoutInflater inflater;
	/**
	 * One of the context constants above, set once in the constructor.
	 */
	private int id;
	
	public int getId() {
		return id;
	}
	

	private List<Item> items = new ArrayList<ContextMenuAdapter.Item>();
	
	public ContextMenuAdapter(Context context, int id) {
		this.id = id;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(Integer imgId, String title) {
		items.add(new Item(imgId, title));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items have no ids of their own, so the position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on every call and does not reuse convertView.
		View v = inflater.inflate(R.layout.context_item, parent, false);
		Item item = getItem(position);
		ImageView img = (ImageView) v.findViewById(R.id.item_img);
		if (item.getImgId() != null) {
			img.setImageResource(item.getImgId());
			img.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
			// a row has an image.
			img.setVisibility(View.INVISIBLE);
		}
		TextView text = (TextView) v.findViewById(R.id.item_title);
		text.setText(item.getTitle());
		return v;
	}

	/**
	 * Non-static inner class, so each Item is created through an adapter instance. A null imgId
	 * means the row has no icon.
	 */
	public class Item {
		private Integer imgId;
		private String title;

		public Item(Integer imgId, String title) {
			this.imgId = imgId;
			this.title = title;
		}

		public Integer getImgId() {
			return imgId;
		}

		public String getTitle() {
			return title;
		}
	}
}
