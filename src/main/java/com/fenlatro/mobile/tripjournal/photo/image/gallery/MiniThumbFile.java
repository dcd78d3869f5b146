package com.fenlatro.mobile.tripjournal.photo.image.gallery;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file of mini thumbnails, one record of fixed size per position: a used flag, the magic number of
 * the picture, the length of the JPEG data and the data.
 */
public class MiniThumbFile {

	private static final String TAG = "MiniThumbFile";

	/**
	 * The folder of the thumbnail files.
	 */
	public static final String APPLICATION_THUMBS_FOLDER = TripJournalApplication.APPLICATION_FOLDER + "/thumbnails";

	/**
	 * The size of one record.
	 */
	protected static final int BYTES_PER_MINITHUMB = 10000;
	private static final int HEADER_SIZE = 1 + 8 + 4;

	private final File file;
	private RandomAccessFile randomAccessFile;

	protected MiniThumbFile(String fileName) {
		file = new File(APPLICATION_THUMBS_FOLDER, fileName);
	}

	/**
	 * Returns the JPEG data stored at the position for the picture of this magic number, or null.
	 */
	public synchronized byte[] getMiniThumbFromFile(int position, byte[] data, long magic) {
		try {
			if (randomAccessFile == null) {
				if (!file.exists()) {
					return null;
				}
				randomAccessFile = new RandomAccessFile(file, "r");
			}
			long pos = (long) position * BYTES_PER_MINITHUMB;
			if (pos + HEADER_SIZE > randomAccessFile.length()) {
				return null;
			}
			randomAccessFile.seek(pos);
			if (randomAccessFile.readByte() != 1 || randomAccessFile.readLong() != magic) {
				return null;
			}
			int length = randomAccessFile.readInt();
			if (length <= 0 || length > BYTES_PER_MINITHUMB - HEADER_SIZE) {
				return null;
			}
			if (data == null || data.length < length) {
				data = new byte[length];
			}
			randomAccessFile.readFully(data, 0, length);
			return data;
		} catch (IOException ex) {
			LoggingUtil.e(TAG, "Could not read the mini thumb at " + position, ex);
			return null;
		}
	}

	/**
	 * Stores the JPEG data at the position for the picture of this magic number; data longer than
	 * a record holds is not stored.
	 */
	public synchronized void saveMiniThumbToFile(byte[] data, int position, long magic) {
		if (data.length > BYTES_PER_MINITHUMB - HEADER_SIZE) {
			LoggingUtil.w(TAG, "The mini thumb at " + position + " is too large: " + data.length);
			return;
		}
		deactivate();
		try {
			file.getParentFile().mkdirs();
			randomAccessFile = new RandomAccessFile(file, "rw");
			randomAccessFile.seek((long) position * BYTES_PER_MINITHUMB);
			randomAccessFile.writeByte(1);
			randomAccessFile.writeLong(magic);
			randomAccessFile.writeInt(data.length);
			randomAccessFile.write(data);
		} catch (IOException ex) {
			LoggingUtil.e(TAG, "Could not write the mini thumb at " + position, ex);
		}
	}

	/**
	 * Closes the file; it is opened again on the next read.
	 */
	public synchronized void deactivate() {
		if (randomAccessFile != null) {
			try {
				randomAccessFile.close();
			} catch (IOException ex) {
				LoggingUtil.d(TAG, "Could not close the mini thumb file", ex);
			}
			randomAccessFile = null;
		}
	}
}
