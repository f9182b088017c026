package com.mivorio.dev653890.app655689;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback on the main thread whether all went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  interface DeleteCallback {
    void onDeleted(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      success &= new File(path).delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onDeleted(success);
  }
}
