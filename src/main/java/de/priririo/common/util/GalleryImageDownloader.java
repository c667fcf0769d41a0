/*
 * Loads gallery thumbnails in two steps. Each url first returns JSON, which gives the image URL
 * under one field name and, optionally, a video URL under another; the bitmap is then downloaded
 * from that image URL. The view's tag holds its current task so that results from stale tasks can
 * be told apart, and the video URL goes under a second tag key.
 */
package de.priririo.common.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import de.priririo.common.R;

import org.json.JSONObject;

public class GalleryImageDownloader extends ImageDownloader {
  private String jsonArgumentName;
  private String videoUrlArgumentName;

  public GalleryImageDownloader(String jsonArgumentName, String videoUrlArgumentName) {
    this.jsonArgumentName = jsonArgumentName;
    this.videoUrlArgumentName = videoUrlArgumentName;
  }

  /**
   * The position argument is not used in this method.
   */
  public void downloadForIndex(String url, ImageView imageView, int position) {
    super.download(url, imageView);
  }
  
  @Override
  protected void forceDownload(String url, ImageView imageView) {
    if (url == null || "".equals(url) || "".equals(url.trim())) {
      // A view given no url keeps no earlier task in its tag.
      imageView.setTag(null);
      return;
    }

    // A new task starts only when cancelPotentialDownload returns true.
    if (cancelPotentialDownload(url, imageView)) {
      // We use here a different BitmapDownloaderTask Implementation
      GalleryBitmapDownloaderTask task = new GalleryBitmapDownloaderTask(imageView);
      // The tag must be set before the task runs, because onPostExecute compares the view's tag
      // with the task.
      imageView.setTag(task);
      task.execute(url);
    }
  }

  class GalleryBitmapDownloaderTask extends BitmapDownloaderTask {
    String videoURL = null;

    public GalleryBitmapDownloaderTask(ImageView imageView) {
      super(imageView);
    }

    /**
     * Fetches the JSON description, then downloads the image it points to.
     */
    @Override
    protected Bitmap doInBackground(String... params) {
      url = params[0];
      String urlToDownload = "";
      // If fetching or parsing fails, the exception is printed and urlToDownload stays as the
      // empty string.
      try {
        String jsonResult = AbstractHttpConnector.httpGET(url);
        JSONObject json = new JSONObject(jsonResult);
        urlToDownload = json.getString(jsonArgumentName);
        // A missing video field throws after the image URL has already been read, so the bitmap
        // still downloads and videoURL stays null.
        if (videoUrlArgumentName != null) {
          videoURL = json.getString(videoUrlArgumentName);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return downloadBitmap(urlToDownload);
    }

    /**
     * Additionally tags the imageView with the video URL, if there is one.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      if (videoURL != null) {
        final ImageView imageView = imageViewReference.get();
        // The view is tagged only if no newer task has taken it over since this one started.
        if (imageView != null && imageView.getTag() == this) {
          imageView.setTag(R.id.gallery_video_tag, videoURL);
        }
      }
    }
  }
}
