package app.file;

import app.logging.LogConfig;
import app.settings.HistoryStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FileUtils {
	private static Logger log = LogConfig.getLogger(FileUtils.class);

	/**
	 * Copy one file to the other place
	 * 
	 * @param src the source file
	 * @param dst the target file
	 * @throws Exception
	 */
	public static void copyFile(File src, File dst) throws Exception {
		copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
	}

	/**
	 * Copy one file to the other place
	 * 
	 * @param src the source file
	 * @param dst the target file
	 * @throws Exception
	 */
	public static void copyFile(String src, String dst) throws Exception {
		File file = new File(src);
		if (!file.exists()) {
			log.error("The source file does not exist.");
			return;
		}
		File targetFile = new File(dst);
		if (file.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
			log.warn("The source file and the target file are the same file.");
			return;
		}
		FileInputStream fin = new FileInputStream(src);
		FileOutputStream fout = new FileOutputStream(dst);
		try {
			byte[] buff = new byte[1024];
			int size = 0;
			while ((size = fin.read(buff)) != -1) {
				fout.write(buff, 0, size);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (fin != null)
				fin.close();
			if (fout != null)
				fout.close();
		}
	}

	/**
	 * Copy folders from one place to another folder
	 * 
	 * @param sourceDir the source folder
	 * @param destDir the target folder
	 * @param stopOnError the copy process will stop if there is error
	 * @throws Exception
	 */
	public static boolean copyUpdateFiles(String sourceDir, String destDir, String sessionId, boolean stopOnError) throws Exception {
		if (destDir.equals(""))
			destDir = System.getProperty("user.dir");
		File sourceDirFile;
		Exception error = null;
		if (!new File("updateFileDirList").exists()) {
			log.error("Can't find the update file list");
			return false;
		}
		Properties fileDirList = HistoryStore.forPath("updateFileDirList").loadProperties();
		File[] files = new File(sourceDir).listFiles();
		for (int i = 0; i < files.length; i++) {
			sourceDirFile = files[i];
			String sourceName = sourceDirFile.getName();
			String destDirPath = fileDirList.getProperty(sourceName, destDir);
			if (sourceDirFile.isDirectory()) {
				try {
					if (!copyDirectory(sourceDirFile.toString(), destDirPath + File.separator + sourceName))
						throw new Exception("Copy of " + sourceDirFile + " failed");
				} catch (Exception ex) {
					error = ex;
					log.error(ex);
					if (stopOnError)
						throw ex;
				}
			} else {
				try {
					copyFile(sourceDirFile.toString(), destDirPath + File.separator + sourceName);
				} catch (Exception ex) {
					error = ex;
					log.error(ex);
					if (stopOnError)
						throw ex;
				}
			}
		}
		if (error != null)
			throw error;
		return true;
	}

	/**
	 * Copy a directory to another
	 * 
	 * @param sourceDir the source directory
	 * @param destDir the destination directory
	 * @return true if copy successfully, otherwise return false
	 */
	public static boolean copyDirectory(String sourceDir, String destDir) {
		try {
			if (destDir.equals(""))
				destDir = System.getProperty("user.dir");
			File destDirDir = new File(destDir);
			if (!destDirDir.exists()) {
				// Destination dirctory do not exist and create it.
				if (!destDirDir.mkdir())
					log.error("Destination dirctory do not exist and create new one unsuccessfully!");
			}

			File sourceDirFile = new File(sourceDir);
			File[] files = sourceDirFile.listFiles();
			String tempSourceDir = "";
			String tempDestDir = "";
			boolean copied = true;
			for (int i = 0, len = files.length; i < len; i++) { // Copy
				// sub-files
				if (!files[i].isDirectory()) {
					copyFile(files[i].toString(), destDir + File.separator + files[i].getName());
				} else if (!copyDirectory(files[i].getPath().toString(), destDir + File.separator + files[i].getName().toString())) {
					log.warn("Copy subDirectory  error!");
					copied = false;
				}
			}
			return copied;
		} catch (Exception ex) {
			log.error(ex, ex);
			return false;
		}
	}

	public static void deleteFile(String path, boolean force_delete_content) {
		deleteFile(new File(path), force_delete_content);
	}

	/**
	 * Delete a file.
	 * 
	 * @param file the file to be deleted
	 */
	public static void deleteFile(File file, boolean force_delete_content) {
		if (isRootDirectory(file)) {
			log.error("Don't support delete root directory!" + "Do it yourself.");
			return;
		}
		try {
			if (file.exists() && file.isDirectory()) {
				String[] names = file.list();
				for (int i = 0; i < names.length; i++) {
					File fileToBeDel = new File(file.getAbsolutePath() + "/" + names[i]);
					if (!fileToBeDel.exists())
						throw new Exception("File(" + fileToBeDel.getAbsolutePath() + ") not exist!");
					if (fileToBeDel.isFile())
						fileToBeDel.delete();
					else if (fileToBeDel.isDirectory())
						deleteFile(fileToBeDel, false);
				}
				file.delete();
			} else if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			log.error(e.getLocalizedMessage());
		}
	}

	public static boolean isRootDirectory(String dir) {
		return isRootDirectory(new File(dir));
	}

	public static boolean isRootDirectory(File dir) {
		File roots[] = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			if (dir.getAbsolutePath().equalsIgnoreCase(roots[i].getAbsolutePath())) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) {
		File roots[] = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
		}
		System.out.println(isRootDirectory(""));
	}
}
