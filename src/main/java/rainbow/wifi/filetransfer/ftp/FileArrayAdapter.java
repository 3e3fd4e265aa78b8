/*
 * Fills each list row from one Item. The row is inflated from the layout id given to the
 * constructor. The icon is the drawable whose name the item holds, looked up in this package, and
 * the name, data and date strings go into the matching text views.
 */
package rainbow.wifi.filetransfer.ftp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Item> {
	private int layout;

	public FileArrayAdapter(Context context, int layout, List<Item> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as it is, and only a missing one is inflated. The ListView
		// attaches the row itself, which is why attachToRoot is false.
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		Item o = getItem(position);
		ImageView icon = (ImageView) v.findViewById(R.id.itemIcon);
		// getIdentifier turns the stored name into a resource id at run time, so the name must
		// match a drawable in this package.
		icon.setImageResource(getContext().getResources().getIdentifier(o.getImage(), "drawable", getContext().getPackageName()));
		((TextView) v.findViewById(R.id.itemName)).setText(o.getName());
		((TextView) v.findViewById(R.id.itemData)).setText(o.getData());
		((TextView) v.findViewById(R.id.itemDate)).setText(o.getDate());
		return v;
	}
}
