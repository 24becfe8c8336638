package com.ixvozo.vault.files;

import com.ixvozo.vault.item2.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of a local vault folder; the lists are mutable.
 */
public class VaultFiles {

	/** Total size in bytes of the files in dir. */
	public static long getTotalSize(String dir) {
		long size = 0;
		for (FileItem f : listFiles(dir)) {
			size += f.size;
		}
		return size;
	}

	public static List<FileItem> listFiles(String dir) {
		// The empty suffix matches every regular file. Subdirectories are skipped, not searched.
		return list(dir, "");
	}

	public static List<FileItem> listAvpFiles(String dir) {
		return list(dir, ".avp");
	}

	public static List<FileItem> listAvwFiles(String dir) {
		return list(dir, ".avw");
	}

	/**
	 * Returns false when the file is missing or cannot be deleted.
	 */
	public static boolean deleteFile(FileItem file) {
		return file.toFile().delete();
	}

	private static List<FileItem> list(String dir, String suffix) {
		List<FileItem> ret = new ArrayList<FileItem>();
		// listFiles returns null for a missing or unreadable directory; the result is then an
		// empty list.
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(suffix)) {
					ret.add(new FileItem(f));
				}
			}
		}
		return ret;
	}
}
