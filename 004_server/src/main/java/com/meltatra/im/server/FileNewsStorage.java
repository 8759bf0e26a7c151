/*
 * Saves, reads and deletes news channel messages as files in each channel's room directory, which
 * FileGroupChatStorage builds under the "pubsub" base. Message ids become file names through
 * FileUserSettings.fileName plus ".msg", and getMessageIds reverses that when listing.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;

import java.io.File;
import java.io.FileFilter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps news channels in files: <db>/pubsub/<channel id>/ holds the channel's room data as
 * FileGroupChatStorage does, and each message as <message id>.msg.
 */
public class FileNewsStorage extends FileGroupChatStorage implements NewsStorageProvider {

	private static final String MESSAGE_EXT = ".msg"; //$NON-NLS-1$

	public FileNewsStorage() {
		super("pubsub"); //$NON-NLS-1$
	}

	private File getMessageFile(String id, String msgId, boolean create) {
		return new File(getDirectory(id, create), FileUserSettings.fileName(msgId) + MESSAGE_EXT);
	}

	private File[] listMessageFiles(String id) {
		// listFiles gives null when the channel directory is missing; an empty array lets callers
		// loop zero times.
		File[] files = getDirectory(id, false).listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(MESSAGE_EXT);
			}
		});
		return (files == null) ? new File[0] : files;
	}

	public void saveMessage(String id, String msgId, String xml) throws Exception {
		FileUserSettings.write(getMessageFile(id, msgId, true), xml);
	}

	public void deleteMessage(String id, String msgId) throws Exception {
		// The delete result is not checked, so an absent message is simply skipped.
		getMessageFile(id, msgId, false).delete();
	}

	public void deleteMessages(String id) throws Exception {
		File[] files = listMessageFiles(id);
		for (int i = 0; i < files.length; i++)
			files[i].delete();
	}

	public String getMessage(String id, String msgId) throws Exception {
		return FileUserSettings.read(getMessageFile(id, msgId, false));
	}

	/**
	 * The ids in the order the messages were saved.
	 */
	public String[] getMessageIds(String id) throws Exception {
		File[] files = listMessageFiles(id);
		Arrays.sort(files, new Comparator() {
			public int compare(Object a, Object b) {
				File f1 = (File) a, f2 = (File) b;
				// Modification time orders the files; equal times fall back to the encoded name,
				// so "a.msg" precedes "b.msg".
				int c = Long.compare(f1.lastModified(), f2.lastModified());
				return (c != 0) ? c : f1.getName().compareTo(f2.getName());
			}
		});
		String[] ids = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			// Cutting the four-character ".msg" and URL-decoding restores the id: "%2Enews.msg"
			// becomes ".news".
			ids[i] = URLDecoder.decode(name.substring(0, name.length() - MESSAGE_EXT.length()), "UTF-8"); //$NON-NLS-1$
		}
		return ids;
	}
}
