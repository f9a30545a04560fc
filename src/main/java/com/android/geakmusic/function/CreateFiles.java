package com.android.geakmusic.function;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Small text-file helpers for the share folder: the play list file served to the speaker and
 * the per-list text files. Text is written and read as UTF-8.
 */
public class CreateFiles {

	/**
	 * Creates an empty file at path, with its missing parent folders, unless it already exists.
	 * An existing file is left as it is.
	 */
	public static void CreateText(String path) throws IOException {
		File file = new File(path);
		if (file.exists()) {
			return;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("cannot create folder " + parent.getPath());
		}
		if (!file.createNewFile() && !file.exists()) {
			throw new IOException("cannot create file " + path);
		}
	}

	/**
	 * Makes sure the folder exists, creating it and its parents when missing. Returns true when
	 * the folder is there afterwards, false when path names a file or the folder could not be
	 * made.
	 */
	public static boolean TestCreateFolder(String path) throws IOException {
		File folder = new File(path);
		if (folder.isDirectory()) {
			return true;
		}
		if (folder.exists()) {
			return false;
		}
		return folder.mkdirs() || folder.isDirectory();
	}

	/**
	 * Replaces the file's content with content, creating the file if needed. Errors are printed
	 * and leave the file as far as it was written.
	 */
	public static void printText(String content, String path) {
		Writer writer = null;
		try {
			CreateText(path);
			writer = new OutputStreamWriter(new FileOutputStream(path, false), "UTF-8");
			writer.write(content == null ? "" : content);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends each line of the file to lines, without line ends. A missing or unreadable file adds
	 * nothing.
	 */
	public static void readFile(String path, List<String> lines) {
		File file = new File(path);
		if (!file.isFile() || lines == null) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
