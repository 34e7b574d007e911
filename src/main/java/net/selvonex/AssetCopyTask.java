/*
 * Copies one bundled asset to a file path on a background thread and reports through HackHandler:
 * each progress update becomes message 12358 carrying tenths of a percent, and completion sends
 * empty message 12359. Callers execute it with the asset name first and the destination path
 * second. The Context field supplies the asset manager.
 */
package net.selvonex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetCopyTask extends AsyncTask<String, Long, Long> {
	Context context;
	public AssetCopyTask(Context context){
		this.context = context;
	}
	@Override
	protected Long doInBackground(String... params) {
		
		String to_copy = params[0];
		String dst_file_path = params[1];
		InputStream in = null;
		FileOutputStream out = null;

		// Missing parent directories are created first so that opening the output stream does not
		// fail on them.
		if (!new File(dst_file_path).getParentFile().exists()) {
			new File(dst_file_path).getParentFile().mkdirs();
		}

		try {
			in = context.getAssets().open(to_copy);
			out = new FileOutputStream(dst_file_path);
			long totalBytes = in.available();
			byte[] buf = new byte[8192];
			long len = 0;

			// The loop stops once the bytes written reach the size that available() reported when
			// the asset was opened.
			while (len < totalBytes) {
				int read = in.read(buf);
				out.write(buf, 0, read);
				len += read;
				publishProgress(len, totalBytes);
			}
			return 100l;
		} catch (Exception e) {
			e.printStackTrace();
			// Failures also return 100, so onPostExecute sends the completion message whether or
			// not the copy succeeded.
			return 100l;
		} finally {
			try {
				// either stream may be missing when opening failed
				if (out != null) {
					out.flush();
				}
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPostExecute(Long len){
		super.onPostExecute(len);
		HackHandler.instance().sendEmptyMessage(12359);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	/**
	 * values[0] is bytes copied and values[1] the total; the product is taken as a long before the
	 * cast, e.g. 4096 of 8192 gives 500.
	 */
	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		// progress in tenths of a percent
	  	int progress = (int) (values[0] * 1000 / values[1]);
		Message msg = new Message();
		msg.what = 12358;
		msg.obj = Integer.valueOf(progress);
		HackHandler.instance().sendMessage(msg);
	}
}
