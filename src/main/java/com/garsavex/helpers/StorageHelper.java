/*
 * Builds and prepares on-disk locations for photos, media, chapter media, offline and map data,
 * and handles copying, writing, extracting, reading and deleting of files and streams. Every
 * relative location is resolved through configuredAbsoluteFilePath against StorageManager's files
 * directory, so StorageManager.initialize must run before any path method. The prepare methods
 * build a path and then create its parent directories, while the get methods only build it.
 * Long-running copies report progress to an optional Handler through sendProgressMessage as a
 * percentage. Writes and extractions can be stopped through a TaskKillSwitch, and tar entry names
 * can be changed through a FileRenamer.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.api.ImageFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Scanner;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public class StorageHelper {
	
	public static final long SPACE_UPPER_BOUND_CRITICAL = 50000000;
	public static final long SPACE_UPPER_BOUND_LOW = 10000000;
	
	/**
	 * Layout is base/bucket/id-format, where the bucket is id % 100 padded to two digits: photoId
	 * 1234 with no format gives ".img/34/1234-full", and photoId 5 gives ".img/05/5-full".
	 */
	public static final String PHOTO_PATH_FORMAT     = "%1$s/%2$02d/%3$d-%4$s";
	/**
	 * Layout is base/folder/first two hex chars of the identifier/identifier-format, which spreads
	 * URL-based files over up to 256 subfolders.
	 */
	public static final String EXT_PHOTO_PATH_FORMAT = "%1$s/%2$s/%3$s/%4$s-%5$s";
	
	//Paths are relative to the app's files directory:
	public static final String MAPS_OFFLINE_STORAGE        = ".offline";
	public static final String OSMDROID_MAPS_DIRECTORY     = ".maps";
	public static final String MAPS_PATH_PREFIX            = ".maps/guide-";
	public static final String IMAGE_PATH_PART             = ".img";
	public static final String MEDIA_PATH_PART             = ".media";
	public static final String CHAPTER_MEDIA_PATH_PART     = ".chaptermedia";
	
	/**
	 * 32 KiB, used as the buffer size for the buffered streams here; tarExtract uses ten times
	 * this for its input buffer.
	 */
	public static final int BUFFERED_STREAM_DEFAULT_SIZE 	= 32768;
	
	public static File preparePhotoPath(Context context, int photoId, ImageFormat imageFormat) {
		Formatter f = new Formatter();
		String relativeDirPath = f.format(PHOTO_PATH_FORMAT, IMAGE_PATH_PART,  photoId % 100, photoId, imageFormat != null ? imageFormat.toString() : "full").toString();
		String absolutePath = configuredAbsoluteFilePath(context, relativeDirPath);
		File photoPath = new File(absolutePath);
		createParentDir(photoPath);
		f.close();
		return photoPath;
	}
	
	/**
	 * The URL is hashed to a fixed-length identifier, so the same URL always maps to the same
	 * file, and any characters in the URL never reach the path. The folder name comes from a
	 * string resource, so it can differ by locale.
	 */
	public static File preparePhotoPath(Context context, String url, ImageFormat imageFormat) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		String identifier = generateIdentifier(url);
		
		Formatter f = new Formatter();
		String relativeDirPath = f.format(EXT_PHOTO_PATH_FORMAT, IMAGE_PATH_PART, context.getString(R.string.misc_photos_folder), identifier.substring(0, 2), identifier, imageFormat != null ? imageFormat.toString() : "full").toString();
		String absolutePath = configuredAbsoluteFilePath(context, relativeDirPath);
		File photoPath = new File(absolutePath);
		createParentDir(photoPath);
		f.close();
		return photoPath;
	}

  public static File prepareMediaPath(Context context, int mediaId, ImageFormat imageFormat) {
    File mediaPath = getMediaPath(context, mediaId, imageFormat);
    createParentDir(mediaPath);
    return mediaPath;
  }

  public static File prepareChapterMediaPath(Context context, Language language, int guideId, int chapterId, ImageFormat imageFormat) {
    File mediaPath = getChapterMediaPath(context, language, guideId, chapterId, imageFormat);
    createParentDir(mediaPath);
    return mediaPath;
  }

  public static File getMediaPath(Context context, int mediaId, ImageFormat imageFormat) {
    Formatter f = new Formatter();
    // The same layout as photos, under the media base: mediaId 207 with no format gives
    // ".media/07/207-full".
    String relativeDirPath = f.format(PHOTO_PATH_FORMAT, MEDIA_PATH_PART,  mediaId % 100, mediaId, imageFormat != null ? imageFormat.toString() : "full").toString();
    String absolutePath = configuredAbsoluteFilePath(context, relativeDirPath);
    f.close();
    return new File(absolutePath);
  }

  public static File getChapterMediaPath(Context context, Language language, int guideId, int chapterId, ImageFormat imageFormat) {
    Formatter f = new Formatter();
    // The chapter id is bucketed under a base that depends on guide and language, for example
    // ".chaptermedia/12/<language>/07/107-full" for guide 12 and chapter 107.
    String relativeDirPath = f.format(PHOTO_PATH_FORMAT, getChapterMediaBasePathPart(language, guideId),  chapterId % 100, chapterId, imageFormat != null ? imageFormat.toString() : "full").toString();
    String absolutePath = configuredAbsoluteFilePath(context, relativeDirPath);
    f.close();
    return new File(absolutePath);
  }

  public static File getChapterMediaBasePath(Context context, Language language, int guideId) {
    String absolutePath = configuredAbsoluteFilePath(context, getChapterMediaBasePathPart(language, guideId));
    return new File(absolutePath);
  }

  private static String getChapterMediaBasePathPart(Language language, int guideId) {
    // Locale.US keeps guideId in ASCII digits on any device locale. The language is written with
    // its toString.
    return String.format(Locale.US, "%s/%d/%s", CHAPTER_MEDIA_PATH_PART, guideId, language);
  }

  public static File getOfflineStorePath(Context context) {
    String absolutePath = configuredAbsoluteFilePath(context, MAPS_OFFLINE_STORAGE);
    return new File(absolutePath);
  }
  public static File getMapPath(Context context, int guideId) {
    // guideId 42 gives ".maps/guide-42" under the files directory.
    String absolutePath = configuredAbsoluteFilePath(context, MAPS_PATH_PREFIX + guideId);
    return new File(absolutePath);
  }
	
	/**
	 * Replaces targetFile with the asset's content: an existing file is deleted first, and an
	 * IOException is thrown if either the delete or the creation of the empty file fails.
	 */
	public static void copyAsset(Context context, File targetFile, String fileNameInAssets) throws IOException {
		long start = System.currentTimeMillis();
		
		//Delete old file:
		if (targetFile.exists()) {
			if (!targetFile.delete()) {
				throw new IOException("Could not delete old file at: " + targetFile.getAbsolutePath());
			}
		}
		
		createParentDir(targetFile);
		
		if (!targetFile.createNewFile()) {
			throw new IOException("Could not create new file at: " + targetFile.getAbsolutePath());
		}
		
		final AssetManager assetManager = context.getAssets();
		InputStream in =  assetManager.open(fileNameInAssets);
		OutputStream out = new FileOutputStream(targetFile);
		
		ReadableByteChannel inChannel = Channels.newChannel(in);
		WritableByteChannel outChannel = Channels.newChannel(out);
		
		fastChannelCopy(inChannel, outChannel);
	    
	    inChannel.close();
	    outChannel.close();
	    
	    TwLog.i(StorageHelper.class, "Copied asset file " + fileNameInAssets + " to app storage in " + (System.currentTimeMillis() - start) + " milliseconds.");
	}

	/**
	 * Each pass reads into the buffer, flips it for writing and then compacts it, so bytes a
	 * partial write left unwritten are kept for the next pass. After end of input, the final flip
	 * and loop drain whatever is still buffered.
	 */
	private static void fastChannelCopy(final ReadableByteChannel src, final WritableByteChannel dest) throws IOException {
		final ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
		
		while(src.read(buffer) != -1) {
			buffer.flip();
			dest.write(buffer);
			buffer.compact();
		}
		
		buffer.flip();
		
		while(buffer.hasRemaining()) {
			dest.write(buffer);
		}
	}
	
	/**
	 * Failures are only logged, so callers still get the path, and a later write to it can fail.
	 */
	public static void createParentDir(File path) {
		// If Java cannot find the folder, try to create it:
		if (path != null) {
            File parent = path.getParentFile();
            if (parent == null) {
                TwLog.i(StorageHelper.class, "File " + path.getAbsolutePath() + " does not have a parent");
            } else if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    TwLog.w(StorageHelper.class, "Cannot create parent directory: " + parent.getAbsolutePath());
                }
            }
		}
	}
	
	/**
	 * Deletes children first because File.delete fails on a non-empty directory. Progress, as
	 * index i of files.length, is sent only for the top-level children, since recursive calls pass
	 * no handler. Failures on children are not reported directly; the result is only whether the
	 * directory itself could be deleted.
	 */
	public static boolean deleteDirectory(File path, boolean sendProgressFeedback, Handler progressMessageHandler, int progessMessageId, Object objectPayload) {
		if (path == null) {
			return true;
		} else if (!path.exists()) {
			return true;
		}
		
		File[] files = path.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				deleteDirectory(file, false, null, 0, null);
			} else {
				file.delete();
			}
			
			if (sendProgressFeedback) {
				sendProgressMessage(progressMessageHandler, progessMessageId, i, files.length, objectPayload);
			}
		}
		
		return path.delete();
	}
	
	/**
	 * Runs deleteFileOrDir on its own thread; nothing signals when it finishes.
	 */
	private static class DeleteFileOrDirectoryThread extends Thread {
		private File mFileOrDirToDelete;
		
		public DeleteFileOrDirectoryThread(File fileToDelete) {
			mFileOrDirToDelete = fileToDelete;
		}
		
		@Override
		public void run() {
			StorageHelper.deleteFileOrDir(mFileOrDirToDelete);
		}
		
	}
	
	/**
	 * Starts a new thread for each call and returns at once, so the file may still exist right
	 * after this returns.
	 */
	public static void deleteFileOrDirAsync(File fileOrDirToDelete) {
		DeleteFileOrDirectoryThread deleteThread = new DeleteFileOrDirectoryThread(fileOrDirToDelete);
		deleteThread.start();
	}
	
	/**
	 * context is not used; the path depends only on StorageManager.getFilesDir, which throws
	 * IllegalStateException if StorageManager was not initialized.
	 */
	public static String configuredAbsoluteFilePath(Context context, String fileName) {    
	    return new File(StorageManager.getInstance().getFilesDir(), fileName).getAbsolutePath();
	}
	
	public static long freeBytesInPath(File path) {
		try {
			StatFs stat = new StatFs(path.getAbsolutePath());
			@SuppressWarnings("deprecation")
			long freeBlocks = stat.getFreeBlocks();
			@SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
			
			// Both values are long here, so the product does not overflow in int arithmetic.
			return blockSize * freeBlocks;
		} catch (Exception e) {
			TwLog.e(StorageHelper.class, "could not determine free space with " + path, e);
			// Any failure reports unlimited free space, so a space check based on this lets the
			// operation go ahead.
			return Long.MAX_VALUE;
		}
	}
	
	/**
	 * Sends a 0% message first, then copies the stream over any existing file at out. The kill
	 * switch is polled after every read and before the write, so a kill stops with the partial
	 * file left on disk and throws IllegalStateException carrying the switch's message. fileSize
	 * is only used for percentages.
	 */
	public static void writeInputStreamToFile(InputStream in, File out, long fileSize, Handler progressMessageHandler, int progessMessageId, Object objectPayload, TaskKillSwitch killSwitch) throws IOException {
		sendProgressMessage(progressMessageHandler, progessMessageId, 0, fileSize, objectPayload);
		
		if (out.exists()) {
    		out.delete();
    	}
		
		createParentDir(out);
    	
    	FileOutputStream fos = new FileOutputStream(out);
    	
    	BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFERED_STREAM_DEFAULT_SIZE);
    	BufferedInputStream bis = new BufferedInputStream(in, BUFFERED_STREAM_DEFAULT_SIZE);
    	long downloadProgress = 0;
    	byte buf[] = new byte[2048];
    	int len;
    	
    	boolean killed = false;
    	
    	while ((len = bis.read(buf)) > 0) {
    		//Check for kill-return
    		if (killSwitch != null && killSwitch.shouldKill()) {
    			killed = true;
    			break;
    		}
    		
    		bos.write(buf, 0, len);
    		
    		downloadProgress += len;
    		
    		// A message goes out while downloadProgress / 4096 is a multiple of 10: with 2048-byte
    		// reads, 2048 and 4096 bytes give quotients 0 and 1, so only the first is sent; at
    		// 40960 the quotient is 10 and sending resumes.
    		int currentDownloadedKB = (int)(downloadProgress / 4096);
    		if (currentDownloadedKB % 10 == 0) {
    			sendProgressMessage(progressMessageHandler, progessMessageId, downloadProgress, fileSize, objectPayload);
    		}
    	}
    	
    	if (killed) {
    		bos.close();
    		throw new IllegalStateException(killSwitch.getExceptionMessage());
    	} else {
	    	bos.flush();
	    	bos.close();
	    	// A final 100% message is sent even if fewer bytes than fileSize arrived.
	    	sendProgressMessage(progressMessageHandler, progessMessageId, fileSize, fileSize, objectPayload);
    	}
	}
	
	/**
	 * Directories go through deleteDirectory and files through delete. Any exception, including
	 * from a null argument, is caught and logged, so this never throws.
	 */
	public static void deleteFileOrDir(File fileOrDir) {
		try {
			if (fileOrDir.isDirectory()) {
				deleteDirectory(fileOrDir, false, null, 0, null);
			} else {
				if (!fileOrDir.delete()) {
					TwLog.w(StorageHelper.class, "Could not delete file: " + fileOrDir);
				}
			}
		} catch (Exception e) {
			TwLog.w(StorageHelper.class, "Error while deleting files!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes everything inside the given directory, but does NOT delete given directory itself.
	 * @param rootDir The directory to delete all files from, but without deleting this directory itself.
	 */
	public static void purgeDirectory(File rootDir) {
		// listFiles gives null when rootDir is not a directory or cannot be listed, in which case
		// nothing happens.
		File[] files = rootDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					purgeDirectory(file);
				}
				
				//Delete both directories and files (directories only if they have been cleaned out first)
				file.delete();
			}
		}
	}
	
	/**
	 * Calls killIfRequired(), and should throw on kill. If returns without throwing, work should be continued
	 *
	 */
	public static interface TaskKillSwitch {
		/**
		 * writeInputStreamToFile calls only shouldKill and getExceptionMessage, not this method.
		 */
		void killIfRequired() throws IllegalStateException;
		boolean shouldKill();
		String getExceptionMessage();
	}
	
	public static void sendProgressMessage(Handler progressMessageHandler, int progessMessageId, long progressBytes, long maxBytes, Object objectPayload) {
		if (progressMessageHandler != null) {
			Message progressMessage = progressMessageHandler.obtainMessage();
			progressMessage.what = progessMessageId;
			if (maxBytes > 0) {
				//Given as a percentage of maxBytes
				progressMessage.arg1 = (int)(100 * progressBytes / maxBytes);
				progressMessage.arg2 = 100;
			}
			
			progressMessage.obj = objectPayload;
			progressMessageHandler.sendMessage(progressMessage);
		}
	}
	
	private static String generateIdentifier(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] bytesOfMessage = input.getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("MD5");
    	byte[] thedigest = md.digest(bytesOfMessage);
    	// MD5 gives 16 bytes, so the identifier is always 32 hex characters.
    	return toHex(thedigest);
	}
	
	private static String toHex(byte[] bytes) {
	    BigInteger bi = new BigInteger(1, bytes);
	    // bytes.length << 1 is two hex digits per byte, and zero-padding keeps leading zero bytes:
	    // 16 bytes give a 32-character uppercase string. The signum 1 makes the value non-negative
	    // whatever the top bit.
	    return String.format("%0" + (bytes.length << 1) + "X", bi);
	}
	
	public interface FileRenamer {
		/**
		 * Receives a tar entry name and returns the name to use, relative to the target directory;
		 * any exception it throws propagates out of tarExtract.
		 */
		String doRename(String oldFileName) throws Exception;
	}
	
	public static void tarExtract(InputStream in, File targetDirectory, long sizeBytes, Handler progressHandler, int progessMessageId, Object objectPayload, FileRenamer fileRenamer) throws IOException, Exception {
		long bytesDone = 0;
		// Progress is sent about every 2% of sizeBytes. With sizeBytes below 50 the threshold is
		// 0, and only the message after each file entry is sent.
		long progressIncrementThreshold = sizeBytes / 50;

		TarInputStream tin = new TarInputStream(new BufferedInputStream(in, BUFFERED_STREAM_DEFAULT_SIZE * 10));
		byte[] buf = new byte[BUFFERED_STREAM_DEFAULT_SIZE];

		targetDirectory.mkdirs(); // make sure directory exists
		String targetCanonicalPath = targetDirectory.getCanonicalPath();

		TarEntry entry = tin.getNextEntry();

		while (entry != null) {
			// Parent directories are not created here, so the archive must list a directory entry
			// before the entries inside it.
			File destPath = fileRenamer == null ? 
							new File(targetDirectory, entry.getName()) :
							new File(targetDirectory, fileRenamer.doRename(entry.getName()));
			
			// Compares canonical paths, so names such as "../x", or renamed names that resolve
			// outside targetDirectory, stop the whole extraction with an IOException.
			if (!isInsideDirectory(targetCanonicalPath, destPath)) {
				throw new IOException("Tar entry outside of target directory: " + entry.getName());
			}
			
			if (!entry.isDirectory()) {
				OutputStream out = new FileOutputStream(destPath);

				while (true) {
					int bytesRead = tin.read(buf, 0, buf.length);
					
					if (bytesRead == -1) {
						break;
					}

					// Counting byte by byte hits every exact multiple of the threshold, even when
					// one read spans several of them.
					for (int i = 0; i < bytesRead; i++) {
						bytesDone++;
						
						if (progressIncrementThreshold > 0 && bytesDone % progressIncrementThreshold == 0) {
							sendProgressMessage(progressHandler, progessMessageId, bytesDone, sizeBytes, objectPayload);
						}
					}
					
					out.write(buf, 0, bytesRead);
				}
				
				out.close();
				sendProgressMessage(progressHandler, progessMessageId, bytesDone, sizeBytes, objectPayload);
			} else {
				destPath.mkdir();
			}
			
			entry = tin.getNextEntry();
		}
		
		tin.close();
	}

	/**
	 * The separator is appended before the prefix test so that "/a/dir" does not accept
	 * "/a/dirx/f". Equality accepts an entry that resolves to the directory itself.
	 */
	private static boolean isInsideDirectory(String directoryCanonicalPath, File file) throws IOException {
		String fileCanonicalPath = file.getCanonicalPath();
		String prefix = directoryCanonicalPath.endsWith(File.separator) ? directoryCanonicalPath : directoryCanonicalPath + File.separator;
		return fileCanonicalPath.equals(directoryCanonicalPath) || fileCanonicalPath.startsWith(prefix);
	}

	public static String readStringAsset(AssetManager assets, String filename) {
		try
		{
			final StringBuilder script = new StringBuilder();

			InputStream assetStream = assets.open(filename);
			BufferedReader in = new BufferedReader(new InputStreamReader(assetStream, "UTF-8"));

			String str;
			// readLine removes line endings and nothing is added back, so the lines are joined
			// without separators.
			while ((str = in.readLine()) != null)
			{
				script.append(str);
			}

			in.close();

			return script.toString();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// Reached only after an IOException, so callers must handle null.
		return null;
	}

	public static String inputStreamToString(InputStream inputStream) {
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// stream as one token; an empty stream yields "".
		Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");

		String result = s.hasNext() ? s.next() : "";

		try
		{
			inputStream.close();
		}
		catch(IOException e)
		{
			TwLog.w(StorageHelper.class, "Could not close input stream!", e);
		}

		return result;
	}
}
