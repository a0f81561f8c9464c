/*
 * Base for list screens. Items are maps kept in one list that a SimpleAdapter reads directly, so
 * each add or clear notifies the adapter. initListView picks a one- or two-line row layout
 * depending on whether the subclass supplies a comment key, and gives the first, middle and last
 * rows different backgrounds. Taps pass the tapped map to onItemClicked. The adapter exists only
 * after initListView, so items are added after onCreate.
 */
package com.dallenor.hundredtoone;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseListActivity extends BaseNetworkActivity
{
	private SimpleAdapter adapter;
	private List<Map<String, ?>> items = new ArrayList<>();

	public String getHeaderKeyInObjInfo()
	{
		return "title";
	}

	public String getCommentKeyInObjInfo()
	{
		return null;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.baselist);
		getTitleTextView().setText(getTitle());
		
		initListView();
	}
	
	/**
	 * With extended true only the parent's onCreate runs, skipping layout and list setup; until
	 * initListView runs, adapter is null and clearList or addItem would throw
	 * NullPointerException.
	 */
	protected void onCreate(Bundle savedInstanceState, boolean extended)
	{
		if (extended) super.onCreate(savedInstanceState);
		else onCreate(savedInstanceState);
	}

	public ListView getListView()
	{
		return (ListView) findViewById(R.id.list_id);
	}

	public void hideDescription()
	{
		LinearLayout ll = (LinearLayout) findViewById(R.id.layout_id);
		ll.removeView(getDescriptionTextView());
	}

	public void setDescriptionText(String text)
	{
		getDescriptionTextView().setText(text);
	}

	public void clearList()
	{
		items.clear();
		adapter.notifyDataSetChanged();
	}

	public void addItem(String title, Integer id)
	{
		addItem(title, null, id);
	}
	
	public void addItem(String title, String description, Integer id)
	{
		Map<String, Object> m = new HashMap<>();
		m.put("title", title);
		// A null description leaves the key out, and SimpleAdapter then binds an empty string to
		// the second line.
		if (description != null)
			m.put("description", description);
		m.put("objectId", id);
		addItem(m);
	}

	/**
	 * Returns the live list; changes made through it skip the adapter notification that addItem
	 * and clearList send.
	 */
	public List<Map<String, ?>> getItems()
	{
		return items;
	}

	public void addItem(Map<String, ?> objectInfo)
	{
		items.add(objectInfo);
		adapter.notifyDataSetChanged();
	}

	public abstract void onItemClicked(Map<String, ?> objectInfo);

	protected TextView getTitleTextView()
	{
		return (TextView) findViewById(R.id.title_id);
	}

	protected TextView getDescriptionTextView()
	{
		return (TextView) findViewById(R.id.description_id);
	}

	protected void initListView()
	{
		String headerKey = getHeaderKeyInObjInfo();
		String commentKey = getCommentKeyInObjInfo();
		int layout = R.layout.list_item1;
		String[] keys = new String[] {headerKey};
		int[] locs = new int[] {android.R.id.text1};
		
		if (commentKey != null)
		{
			layout = R.layout.list_item2;
			keys = new String[] {headerKey, commentKey};
			locs = new int[] {android.R.id.text1, android.R.id.text2};
		}

		adapter = new SimpleAdapter(this, items, layout, 
					keys, locs) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						View view = super.getView(position, convertView, parent);
						
						// With 3 items, rows 0, 1 and 2 get shape_item, shape_item2 and
						// shape_item3; a single item gets only shape_item, since position 0 is
						// excluded from the last-row case.
						int dr = (position == 0) ? R.drawable.shape_item : R.drawable.shape_item2;
						if (items.size() - 1 == position && position != 0)
							dr = R.drawable.shape_item3;
						
						view.setBackgroundResource(dr);
						return view;
					}
		};
		
		getListView().setAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				//get the dataitem
				@SuppressWarnings("unchecked")
				Map<String, Object> objectInfo = (Map<String, Object>) items.get(position);
				
				//give it to the target activity
				onItemClicked(objectInfo);
			}
		});
	}
}
