package pl.lorriren.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.ralsalor.pdf.viewer.R;

/**
 * Rows of the file import browser. items holds the names ("back2root" and "back2up" are the
 * pseudo rows that lead to the card root and to the parent folder), paths the matching paths.
 * Selected rows are the files to import.
 */
public class FileImportAdapter extends BaseAdapter {
	private List<String> items;
	private List<String> paths;
	private Set<Integer> selected = new HashSet<Integer>();
	private LayoutInflater inflater;

	public FileImportAdapter(Context context, List<String> items, List<String> paths) {
		this.items = items;
		this.paths = paths;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * @return the selected files, or null when none is selected
	 */
	public File[] getSelectedFiles() {
		if (selected.isEmpty())
			return null;
		File[] files = new File[selected.size()];
		int i = 0;
		for (int position = 0; position < paths.size(); position++)
			if (selected.contains(position))
				files[i++] = new File(paths.get(position));
		return files;
	}

	/**
	 * Toggles the selection of a file row.
	 */
	public void setSelected(int position) {
		if (!selected.remove(position))
			selected.add(position);
		notifyDataSetChanged();
	}

	public int countSelected() {
		return selected.size();
	}

	public void clearSelected() {
		selected.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : inflater.inflate(R.layout.file_row, parent, false);
		TextView row = (TextView) v.findViewById(R.id.FileRow);
		String name = items.get(position);
		int icon;
		if (name.equals("back2root")) {
			icon = R.drawable.back01;
			name = "/";
		} else if (name.equals("back2up")) {
			icon = R.drawable.back02;
			name = "..";
		} else if (new File(paths.get(position)).isDirectory())
			icon = R.drawable.folder;
		else
			icon = name.toLowerCase().endsWith(".pdf") ? R.drawable.pdf : R.drawable.epub;
		row.setText(name);
		row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		v.setBackgroundResource(selected.contains(position) ? R.drawable.check_lay : 0);
		return v;
	}
}
