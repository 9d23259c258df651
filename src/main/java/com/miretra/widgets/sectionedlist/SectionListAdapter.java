/*
 * Wraps another adapter whose items are SectionListItems and inserts a header row before each run
 * of items with a new non-empty section. Two parallel lists, rebuilt whenever the wrapped adapter
 * reports a change, map every visible position to a wrapped position or a header, and to its
 * section text. All other methods read these lists. Headers get their own extra view type and are
 * disabled, so they cannot be clicked and are never recycled as item rows.
 */
package com.miretra.widgets.sectionedlist;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miretra.api.R;

import java.util.ArrayList;

/**
 * Shows the SectionListItems of the linked adapter with a header row (the list_header layout)
 * wherever the section changes; an empty or null section gets no header.
 */
public class SectionListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ListAdapter linkedAdapter;
	// for each list position: the linked adapter's position, or -1 for a header
	private final ArrayList<Integer> positions = new ArrayList<Integer>();
	// for each list position: the section the row belongs to
	private final ArrayList<String> sections = new ArrayList<String>();

	public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		linkedAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Rebuilds before notifying, so observers of this adapter already see counts that
				// include the new headers.
				updateSections();
				notifyDataSetChanged();
			}
		});
		// The observer fires only on later changes, so the first build happens here.
		updateSections();
	}

	private void updateSections() {
		positions.clear();
		sections.clear();
		String current = null;
		for (int i = 0; i < linkedAdapter.getCount(); i++) {
			// Every wrapped item must be a SectionListItem; any other type throws
			// ClassCastException.
			String section = ((SectionListItem) linkedAdapter.getItem(i)).section;
			// Null resets current. For example, sections A, A, null, A give: header A, 0, 1, 2,
			// header A, 3, which is 6 rows.
			if (section != null && section.length() > 0 && !section.equals(current)) {
				positions.add(-1);
				sections.add(section);
			}
			current = section;
			positions.add(i);
			sections.add(section);
		}
	}

	public boolean isSection(int position) {
		return positions.get(position) < 0;
	}

	public String getSectionName(int position) {
		return sections.get(position);
	}

	@Override
	public int getCount() {
		return positions.size();
	}

	@Override
	public Object getItem(int position) {
		return isSection(position) ? sections.get(position) : linkedAdapter.getItem(positions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return linkedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The header type equals the wrapped adapter's type count, which is the first index past
		// its 0-based types.
		return isSection(position) ? linkedAdapter.getViewTypeCount() : linkedAdapter.getItemViewType(positions.get(position));
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSection(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView consult isEnabled for each row.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isSection(position)) {
			// The convertView handed on is always one of the wrapped adapter's own types, because
			// headers have a separate view type.
			return linkedAdapter.getView(positions.get(position), convertView, parent);
		}
		View header = convertView;
		if (header == null) {
			header = inflater.inflate(R.layout.list_header, null);
		}
		((TextView) header.findViewById(R.id.header_text)).setText(sections.get(position));
		return header;
	}
}
