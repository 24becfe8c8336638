/*
 * Supplies FileBrowserView's list rows from a List<File> that setFiles replaces wholesale, where
 * null counts as an empty list. Directories and files use two separate row layouts, and the type
 * decided by getItemViewType both picks the layout and tells the browser whether a tap opens or
 * selects.
 */
package com.ixvozo.vault.file.chooser;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvozo.vault.R;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

	private final Context context;
	private final FileBrowserView browser;
	private List<File> files;

	public FileListAdapter(Context context, FileBrowserView browser) {
		this.context = context;
		this.browser = browser;
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}

	public File getFile(int position) {
		// Requires a non-null list and a position below getCount; the ListView and the browser's
		// click handler only ask for such positions.
		return files.get(position);
	}

	@Override
	public int getCount() {
		return files == null ? 0 : files.size();
	}

	@Override
	public Object getItem(int position) {
		return getFile(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable once setFiles replaces the list.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values from getItemViewType so the ListView only hands
		// back a recycled view of the same layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		final File file = getFile(position);
		// isDirectory is false for an entry that no longer exists, so such an entry shows as a
		// file row.
		return (file.isDirectory() ? 0 : 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		switch(getItemViewType(position)) {
		case 0:
			view = getDirectoryView(position, convertView);
			break;
		case 1:
			view = getFileView(position, convertView);
			break;
		default:
			view = new View(browser.getActivity());
			break;
		}
		return view;
	}

	private View getDirectoryView(int position, View convertView) {
		final File file = getFile(position);
		if(convertView == null) {
			final LayoutInflater inflater = browser.getActivity().getLayoutInflater();
			// A new row is inflated only when there is no recycled view; otherwise the recycled
			// view's text is overwritten.
			convertView = inflater.inflate(R.layout.files_list_directory_item, null);
		}
		((TextView) convertView.findViewById(R.id.directory_txt)).setText("/" + file.getName());
		((TextView) convertView.findViewById(R.id.directory_txt)).setSelected(true);

		return convertView;
	}

	private View getFileView(int position, View convertView) {
		final File file = getFile(position);

		if(convertView == null) {
			final LayoutInflater inflater = browser.getActivity().getLayoutInflater();
			convertView = inflater.inflate(R.layout.files_list_file_item, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.filename_txt);
		TextView sizeView = (TextView) convertView.findViewById(R.id.size_txt);
		textView.setText(file.getName());
		textView.setSelected(true);
		// file.length() gives 0 for a missing or unreadable file, so such rows show a zero size.
		sizeView.setText(Formatter.formatShortFileSize(context, file.length()));

		return convertView;
	}

}
