/*
 * Helpers for external-storage file work. Instance methods resolve names against the SD card root
 * captured at construction, while static methods take full paths. write2SDFromInput creates the
 * directory and file, copies the stream in 4 KB chunks, and returns null on any failure.
 * clearFiles empties a directory tree depth-first and throws an IOException at the first entry it
 * cannot delete.
 */
package valmefen.babystory.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import android.os.Environment;

public class FileUtils {
	/** SD卡根目录，实例方法的路径都相对于它 */
	private String SDPATH;

	public FileUtils() {
		// The root ends in '/', so callers pass relative names without a leading slash; "story/"
		// plus "a.mp3" gives <root>/story/a.mp3.
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	/**
	 * 在SD卡上创建目录
	 */
	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		dir.mkdirs();
		return dir;
	}

	/**
	 * 在SD卡上创建文件
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// createNewFile returns false rather than failing when the file exists, and that result is
		// ignored here.
		file.createNewFile();
		return file;
	}

	/**
	 * 将InputStream里的数据写到SD卡的 path+fileName
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDDir(path);
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			// read returns -1 at end of stream, and only len bytes are written because the last
			// read may fill only part of the buffer.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	public static boolean isFileExist(String fileName) {
		return new File(fileName).exists();
	}

	/**
	 * url或路径最后一个'/'后面的部分
	 */
	public static String getFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static boolean writeTextToFile(String fileName, String text, boolean append) {
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(fileName, append), "UTF-8");
			writer.write(text);
			writer.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean delFile(String fileName) {
		return new File(fileName).delete();
	}

	public static boolean createDir(String dirName) {
		return new File(dirName).mkdirs();
	}

	/**
	 * SD卡是否可写
	 */
	public static boolean isSDWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 删除目录下的所有文件(包括子目录里的)
	 */
	public static void clearFiles(String dirName) throws IOException {
		File[] files = new File(dirName).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Children are deleted first because File.delete fails on a directory that is not
				// empty.
				clearFiles(file.getPath());
			}
			if (!file.delete()) {
				throw new IOException("can not delete " + file.getPath());
			}
		}
	}
}
