package se.melritix.roomdisplay.v3.library.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter whose rows are the fragments' own views. A fragment whose view is not created
 * yet shows as an empty row until the list is refreshed.
 */
public class FragmentArrayAdapter<T extends Fragment> extends ArrayAdapter<T> {

	public FragmentArrayAdapter(Context context, int resource, List<T> items) {
		super(context, resource, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getItem(position).getView();
		if(view == null) view = new View(getContext());
		return view;
	}
}
