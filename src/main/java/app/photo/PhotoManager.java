/*
 * Keeps a process-wide cache of photo lists, keyed by category name. The first getInstance call
 * builds the single instance, whose constructor loads the "travel" and "nature" categories. A
 * category's list is filled from a saved JSON file on external storage when that file is less than
 * a week old. Otherwise an asynchronous HTTP request fills the list later and rewrites the file.
 * Each entry becomes a Photo whose URLs come from its "file" name. Its exists flag comes from
 * isPhotoAvailable, which checks the external photos folder and then the bundled assets.
 */
package app.photo;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import app.blend.util.DeviceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoManager {

	private static PhotoManager sInstance;

	private static Map<String, List<Photo>> sPhotoCache = new HashMap<>();
	
	private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	
	private Context mContext;


	private PhotoManager(Context context) {
		mContext = context;
		new ImageView(context);


		loadPhotos("travel");
		loadPhotos("nature");



	}


	private List<Photo> loadPhotos(final String category) {
		List<Photo> photos = sPhotoCache.get(category);
		// An empty list counts as not loaded. A category whose earlier load added nothing is
		// loaded again on the next call.
		if (photos == null || photos.isEmpty() ) {
			photos = new LinkedList<Photo>();
			// The list goes into the cache before it is filled. fetchPhotosFromServer looks it up
			// there and adds to this same instance, so callers may get it empty and see it grow
			// later.
			sPhotoCache.put(category, photos);
			

			if (DeviceUtil.isExternalStorageAvailable()) {
				File extFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android"
						+ File.separator + "data" + File.separator + mContext.getPackageName());

				File folder = new File(extFolder, category + ".json");

				Log.d("PhotoManager", "file=" + folder.getAbsolutePath() + ":" + folder.exists());


				// Reload at most once in a week
				boolean bundleTooOld = folder.lastModified() <= System.currentTimeMillis() - 7*24*60*60*1000;

				// File.lastModified returns 0 for a missing file, so bundleTooOld is also true
				// then. The cutoff is 7*24*60*60*1000 = 604,800,000 ms.
				if (folder.exists() && !bundleTooOld) {
					FileInputStream in = null;
					try {
						in = new FileInputStream(folder);
						FileChannel fileChannel = in.getChannel();
						// The whole file is memory-mapped and decoded with the platform default
						// charset before JSON parsing.
						MappedByteBuffer fcb = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
						String jsonStr = Charset.defaultCharset().decode(fcb).toString();
						JSONArray jsonArr = new JSONArray(jsonStr);
						for (int i = 0 ; i < jsonArr.length(); i++) {
							Log.d("PhotoManager", "file=" + jsonArr.getString(i));
							try {
								JSONObject jsonObject = jsonArr.getJSONObject(i);

								String fileName = jsonObject.getString("file");
								String dateStr = jsonObject.getString("date");
								Date date;
								// SimpleDateFormat is not thread-safe and is shared with the network callbacks
								synchronized (sDateFormat) {
									date = sDateFormat.parse(dateStr);
								}

								
								// URLEncoder turns spaces into "+", which is swapped for "%20" to
								// fit a URL path. For example, "my photo.jpg" becomes
								// "my+photo.jpg" and then "my%20photo.jpg".
								String fullUrl = "http://photos.example/bg/" + category + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
								String thumbUrl = "http://photos.example/bg/" + category + "/thumb/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
								
								Photo photo = new Photo();
								
								photo.setFullUrl(fullUrl);
								photo.setThumbUrl(thumbUrl);
								photo.setBundled(false);
								photo.setDate(date);
								
								// The substring starts at the last slash, so the slash is kept.
								// For example, ".../travel/a.jpg" gives "/a.jpg", the form that
								// isPhotoAvailable joins to its folders.
								photo.setExists( isPhotoAvailable( photo.getFullUrl().substring(photo.getFullUrl().lastIndexOf("/")) ) );
								
								photos.add(photo);
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					fetchPhotosFromServer(category);
				}

			} else {
				fetchPhotosFromServer(category);
				
			}
		}

		return photos;
	}

	/**
	 * The list must already be in the cache, as loadPhotos puts it there before calling this.
	 * Entries are appended to that same list.
	 */
	private void fetchPhotosFromServer(final String category) {

		final List<Photo> photos = sPhotoCache.get(category);
		
		new AsyncTask<Void, Void, File>() {

		    protected File doInBackground(Void... args) {
		        URL url = null;

		        try {
		            // The current time in the query string makes each request URL different.
		            url = new URL("http://photos.example/bg/" + category + ".php?" + System.currentTimeMillis());
					Log.d("PhotoManager", "url=" + url);

		            try {
		            	
		            	
		            	OkHttpClient client = new OkHttpClient();

		            	Request request = new Request.Builder()
		            	  .url(url)
		            	  .build();

						// enqueue runs the request on OkHttp's own threads and returns at once.
						// doInBackground then returns null, and the callback fills the list later
						// on one of those threads.
						client.newCall(request).enqueue(
								new Callback() {
									@Override
									public void onFailure(Call call, IOException e) {
										e.printStackTrace();
										Log.d("PhotoManager", "onFailure ", e);
									}

									@Override
									public void onResponse(Call call, Response response) throws IOException {

										// The body is read before the status is checked. So it is
										// parsed even on a failed response, but only a successful
										// one is saved to disk.
										String jsonStr = response.body().string();
										Log.d("PhotoManager", "jsonStr=" + jsonStr);


										// Write to file, only a list that the server gave
										if (response.isSuccessful() && DeviceUtil.isExternalStorageAvailable()) {
											File extFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android"
													+ File.separator + "data" + File.separator + mContext.getPackageName());
											extFolder.mkdirs();

											File folder = new File(extFolder, category + ".json");
											// Overwriting the file updates its lastModified time,
											// which restarts the one-week window that loadPhotos
											// checks. The writer is closed by try-with-resources.
											try (BufferedWriter output = new BufferedWriter(new FileWriter(folder))) {
												output.write(jsonStr);
											}
										}


										try {
											JSONArray jsonArr = new JSONArray(jsonStr);
											for (int i = 0 ; i < jsonArr.length(); i++) {
												Log.d("PhotoManager", "file=" + jsonArr.getString(i));
												try {
													JSONObject jsonObject = jsonArr.getJSONObject(i);

													String fileName = jsonObject.getString("file");
													String dateStr = jsonObject.getString("date");
													Date date;
													synchronized (sDateFormat) {
														date = sDateFormat.parse(dateStr);
													}


													String fullUrl = "http://photos.example/bg/" + category + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
													String thumbUrl = "http://photos.example/bg/" + category + "/thumb/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");

													Photo photo = new Photo();

													photo.setFullUrl(fullUrl);
													photo.setThumbUrl(thumbUrl);
													photo.setBundled(false);
													photo.setDate(date);

													photo.setExists(isPhotoAvailable(photo.getFullUrl().substring(photo.getFullUrl().lastIndexOf("/"))));

													photos.add(photo);

												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
								}
								);
		                
		            } catch (Exception e) {
		                e.printStackTrace();
		                Log.e("PhotoManager", "Error converting result " + e.toString());
		            }
		            
		        } catch (Exception e) {
		            e.printStackTrace();
		            Log.w("PhotoManager", "url=" + url, e);
		        } 
		        
		        return null;
		    } 
		    
		    protected void onPostExecute(File result) {
		        super.onPostExecute(result);
		    }
		}.execute();    
	}

	/**
	 * The instance is created lazily. The context passed on the first call is kept, and later
	 * contexts are ignored.
	 */
	public static PhotoManager getInstance(Context context) {
		if ( sInstance == null ) {
			sInstance = new PhotoManager(context);
		}
		return sInstance;
	}

	/**
	 * Check if this photo file exists in the external photos folder or in the bundled assets
	 * @param fileName		Name of the photo file, with a leading slash
	 * @return	True if the target photo exists
	 */
	public boolean isPhotoAvailable(String fileName) {

		// The external "photos" folder is checked first. The bundled assets are only tried when
		// the file is not found there or storage is unavailable.
		if ( DeviceUtil.isExternalStorageAvailable() ) {
			File extFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android"
					+ File.separator + "data" + File.separator + mContext.getPackageName()
					+ File.separator  + "photos");
			
			if ( new File(extFolder, fileName).exists() ) {
				return true;
			}
		}
		
		
		AssetManager assets = mContext.getAssets();
		try {
			// Opening and closing the asset works as an existence test. For example, "/a.jpg"
			// opens "photos/a.jpg", and an IOException means the asset is absent.
			InputStream stream = assets.open("photos" + fileName);
			stream.close();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

}
