/*
 * Runs the download and extraction off the UI thread as an AsyncTask, taking the URL from the
 * constructor; arguments passed to execute are not read. Progress is reported as 0–75 while
 * downloading and 75–99 while extracting. onProgressUpdate and onPostExecute write these results
 * into the OfflineResourceClient's loadProgress and loadStatus fields, which are the state the
 * client shares with the task.
 */
package com.norvedor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip to <filesDir>/books/<bookNumber>.zip, extracts it into
 * <filesDir>/books/<bookNumber>, then deletes the zip. Returns null on success or the exception
 * text on failure.
 */
public class ZipDownloadTask extends AsyncTask<String, Integer, String> {

	private OfflineResourceClient callback;
	private String url, destDir;
  
    /**
     * The books directory is created here, on the thread that builds the task, before execute is
     * called.
     */
    public ZipDownloadTask(OfflineResourceClient client, String url, int bookNumber) {
		callback = client;
		this.url = url;
		String booksDir = callback.activity.getFilesDir().getAbsolutePath()+"/books/";
		new File(booksDir).mkdirs();
		destDir = booksDir + bookNumber;
    }

    @Override
    protected void onPreExecute() {
		super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... sUrl) {
    	File zipFile = new File(destDir+".zip");
        int c;
        long total;
        try {
			total = 0L;
			FileOutputStream fos = new FileOutputStream(zipFile, false);
			URL url = new URL(this.url);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			InputStream is = urlConnection.getInputStream();
			// getContentLength returns -1 when the server sends no length; in that case no
			// download progress is published.
			long filelength = urlConnection.getContentLength();			
			byte[] buffer = new byte[1024*1024];
			while ((c = is.read(buffer)) > 0) {
				fos.write(buffer, 0, c);
				total += c;
				// Example: 3 MiB read of a 4 MiB body gives 3 × 75 / 4 = 56.
				if (filelength > 0) publishProgress((int) (total * 75.0 / filelength));
			}
            fos.close();
            is.close();

			total = 0;
			FileInputStream fin = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			// The trailing separator keeps a sibling such as books/51 from passing a prefix test
			// for books/5.
			String destRoot = new File(destDir).getCanonicalPath() + File.separator;
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				// Skip entries that would resolve outside the destination directory.
				if (!new File(destDir+"/"+ze.getName()).getCanonicalPath().startsWith(destRoot)) {
					zin.closeEntry();
					continue;
				}
				if(ze.isDirectory()) {
					OfflineResourceClient.ensureDirectory(destDir+"/"+ze.getName());
				} else {
					// Parent directories are created for every file, because an archive may omit
					// directory entries.
					OfflineResourceClient.ensureDirectory(new File(destDir+"/"+ze.getName()).getParent());
					FileOutputStream fout = new FileOutputStream(destDir+"/"+ze.getName());
					byte[] data = new byte[1024*1024];
					for (int count; (count = zin.read(data)) != -1; ) {
						fout.write(data, 0, count);
					}
					zin.closeEntry();
					fout.close();
					File fi = new File(destDir+"/"+ze.getName());
					// Each extracted file is made readable by all users, not only the owner.
					fi.setReadable(true, false);
				}
			// getCompressedSize can be -1 when the size is unknown. Example: 2 MiB of entries in a
			// 4 MiB zip reports 75 + 12 = 87.
			total += ze.getCompressedSize();
			publishProgress(75+(int) (total * 24.0 / zipFile.length()));
			}
			zin.close();
			zipFile.delete();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            // The exception text becomes the result, and onPostExecute turns it into the "error"
            // status.
            return e.toString();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread. loadProgress becomes -1 once the task succeeds, -10 once it fails.
		callback.loadProgress = progress[0];
    }
    
    @Override
    protected void onPostExecute(String result) {
		// A non-null result means failure and is reported as "error", with the progress -10 that
		// the polls answer.
		callback.loadStatus = "compl";
		callback.loadProgress = result == null ? -1 : -10;
        if (result != null)
			callback.loadStatus = "error";
    }
}
