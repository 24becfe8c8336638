/*
 * A directory browser: setPath rebuilds the breadcrumb row and hands a case-insensitively
 * name-sorted listing of the directory to FileListAdapter. Tapping a directory row or a crumb
 * calls setPath again, and tapping a file row passes the file to the registered FileCallback.
 * setRootPath must run before any navigation, because setPath, isAtRoot and navigateUp all cut
 * paths against rootPath. While the external storage directory is listed, a sibling whose path
 * contains "sdcard" is stored in sdcardPath and listed first, and setPath and navigateUp treat
 * paths under it specially.
 */
package com.ixvozo.vault.file.chooser;

import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.FileCallback;
import com.ixvozo.vault.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileBrowserView extends FrameLayout {
	private final AVGWalletActivity activity;
	private final LinearLayout pathLayout;
	private final ListView filesList;
	private final FileListAdapter adapter;
	private FileCallback listener;
	private final View emptyView;
	HorizontalScrollView scrollView;
	String rootPath;

	// path of a secondary sdcard found next to the external storage directory
	private String sdcardPath;

	public FileBrowserView(final AVGWalletActivity activity) {
		super(activity);
		this.activity = activity;

		// Inflating with this view as parent puts the layout inside the FrameLayout, so the ids
		// found below belong to this view.
		activity.getLayoutInflater().inflate(R.layout.file_choose, this);
		// The adapter gets this browser so it can reach the activity's layout inflater.
		adapter = new FileListAdapter(activity, this);

		pathLayout = (LinearLayout) findViewById(R.id.path_txt);
		filesList = (ListView) findViewById(R.id.files_list);
		filesList.setAdapter(adapter);
		filesList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final File file = adapter.getFile(position);

				// FileListAdapter returns type 0 for directories and 1 for everything else, so
				// directories are opened in place and anything else ends the selection.
				switch (adapter.getItemViewType(position)) {
				case 0:
					setPath(file.getAbsolutePath());
					break;
				case 1:
					onFileSelected(file);
					break;
				}
			}
		});

		final ImageView closeBtn = (ImageView) findViewById(R.id.close);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		scrollView = (HorizontalScrollView)findViewById(R.id.scroll_view);
		emptyView = findViewById(R.id.no_files);
		// The no_files view shows whenever the adapter count is 0, which also covers a directory
		// that could not be read, where setFiles receives null.
		filesList.setEmptyView(emptyView);
	}

	private String path;
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		// An empty argument is stored as "/", so getPath and the listing below never see an empty
		// path.
		this.path = TextUtils.isEmpty(path) ? "/" : path;

		// keep only the first and the last breadcrumb views
		while(1 < (pathLayout.getChildCount() - 1)) {
			// Removing index 1 repeatedly leaves only the root crumb at index 0 and the trailing
			// view; new crumbs are later inserted just before that trailing view.
			pathLayout.removeViewAt(1);
		}
		pathLayout.getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPath(rootPath);
			}
		});

		// Crumbs are built only from the part below rootPath; a path outside it, such as the sibling
		// sdcard, gets its crumbs from the branch below.
		String[] pathChunks = path.startsWith(rootPath) ? path.substring(rootPath.length()).split("/") : null;
		// Crumb paths are rebuilt step by step from rootPath; with rootPath "/r" and path "/r/a/b"
		// the chunks are "", "a", "b", and the empty one is skipped below.
		File current = new File(rootPath);

		if (sdcardPath != null && path.startsWith(sdcardPath)) {
			// Under the sdcard the chunks start at the sdcard folder's own name and current starts
			// at its parent: sdcardPath "/storage/sdcard1" with path "/storage/sdcard1/DCIM" gives
			// "sdcard1/DCIM", crumbs "/storage/sdcard1" and "/storage/sdcard1/DCIM".
			int indexOfLastSlash = sdcardPath.lastIndexOf('/');
			String shortcutName = path.substring(indexOfLastSlash + 1);
			
			pathChunks = shortcutName.split("/");
			current = new File(sdcardPath.substring(0, indexOfLastSlash));
		}

		if(pathChunks != null && pathChunks.length > 0) {
			// The same breadcrumb height is used for both the arrow and the text view of each
			// crumb.
			final int padding = (int) getResources().getDimension(R.dimen.breadcrumb_height);

			for(String pathChunk : pathChunks) {
				pathChunk = pathChunk.trim();
				if(pathChunk.length() == 0) {
					continue;
				}
				// current grows by one chunk per crumb, so each click listener captures the full
				// path up to its own crumb in finalPath.
				current = new File(current, pathChunk);
				final String finalPath = current.getAbsolutePath();

				ImageView arrow = new ImageView(getContext());
				arrow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, padding));
				arrow.setImageResource(R.drawable.breadcrumbs_arrows);

				TextView textView = new TextView(getContext());
				textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, padding));
				textView.setText(pathChunk);
				textView.setBackgroundResource(R.drawable.breadcrumbs_middle);
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(0, 2, 2, 0);				
				textView.setTextColor(getResources().getColor(R.color.black));

				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setPath(finalPath);
					}
				});
				// Both views go in at childCount - 1, so the arrow lands before its text and the
				// trailing view stays last.
				pathLayout.addView(arrow, pathLayout.getChildCount() - 1);
				pathLayout.addView(textView, pathLayout.getChildCount() - 1);
			}
		}
		scrollView.requestLayout();
		//scroll to the right position when path change
		post(new Runnable() {
			@Override 
			public void run() { 
				// The scroll is posted so it runs after the layout requested above;
				// HorizontalScrollView clamps the large x to its maximum, which shows the right
				// end of the crumbs.
				scrollView.scrollTo(10000, 0); 
			} 
		});

		File directory = new File(this.path);
		File[] files = null;
		// A missing, non-directory or unreadable path leaves files null, so the adapter gets null
		// and the empty view appears.
		if (directory.exists() && directory.isDirectory() && directory.canRead()) {
			files = directory.listFiles();
		}
		List<File> fileList = null;

		if (files != null) {
			// Folders and files are mixed in one order by name, ignoring case.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					return compareByName(o1, o2);
				}

				public int compareByName(File file1, File file2){
					return file1.getName().compareToIgnoreCase(file2.getName());
				}
			});

			fileList = new ArrayList<File>();

			// Only at the external storage directory are its siblings scanned; the first one other
			// than the current path whose lowercased path contains "sdcard" is remembered and put
			// at position 0, ahead of the sorted entries.
			if (this.path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				String phoneMemoryRoot = Environment.getExternalStorageDirectory().getParent();

				File[] siblings = new File(phoneMemoryRoot).listFiles();
				if (siblings != null) {
					for (File file : siblings) {
						String aPath = file.getAbsolutePath();
						if (!aPath.equals(this.path)) {
							if (aPath.toLowerCase().contains("sdcard")) {
								sdcardPath = aPath;
								fileList.add(0, file);
								break;
							}
						}
					}
				}
			}

			fileList.addAll(Arrays.asList(files));
		}

		adapter.setFiles(fileList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * True when path equals rootPath, since anything below or outside it leaves a non-empty remainder.
	 */
	public boolean isAtRoot() {
		// For a path outside rootPath the whole path is kept, so it is never empty and Back keeps
		// navigating up.
		final String localPath = path.startsWith(this.rootPath) ? path.substring(this.rootPath.length()) : path;
		return TextUtils.isEmpty(localPath);
	}

	public AVGWalletActivity getActivity() {
		return activity;
	}

	public void navigateUp() {
		// Goes up one level by rebuilding the path from the start with every chunk except the
		// last: rootPath "/r" and path "/r/a/b" give "/r/a".
		String[] pathChunks = path.startsWith(rootPath) ? path.substring(rootPath.length()).split("/") : null;
		File current = new File(rootPath);

		// Under the sibling sdcard the walk starts at sdcardPath; from its own top Back returns to
		// rootPath, where the sdcard is listed.
		if (sdcardPath != null && path.startsWith(sdcardPath)) {
			// With sdcardPath "/storage/sdcard1" and path "/storage/sdcard1/DCIM/x" the chunks are
			// "", "DCIM", "x", giving "/storage/sdcard1/DCIM"; at sdcardPath itself the single
			// empty chunk adds nothing and the result is rootPath.
			pathChunks = path.substring(sdcardPath.length()).split("/");
			current = new File(path.equals(sdcardPath) ? rootPath : sdcardPath);
		}

		if (pathChunks != null && pathChunks.length > 0) {
			for (int i = 0; i < pathChunks.length - 1; i++) {
				String chunk = pathChunks[i].trim();
				if(!TextUtils.isEmpty(path)) {
					current = new File(current, chunk);
				}
			}
		}
		setPath(current.getAbsolutePath());
	}

	public void setListener(FileCallback listener) {
		this.listener = listener;
	}

	/**
	 * With no listener set, a file tap does nothing.
	 */
	final void onFileSelected(final File file) {
		if(listener != null) {
			listener.onFileReady(file);
		}
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
		// sdcardPath is cleared so a sibling found under an earlier root does not steer
		// breadcrumbs for the new one; it is found again when the external storage directory is
		// listed.
		this.sdcardPath = null;
		setPath(this.rootPath);
	}

}
