/*
 * Wraps File.delete in an AsyncTask: doInBackground deletes the first path, and onPostExecute
 * hands the boolean to the listener.
 */
package com.ixlerel.dev484806.app739344;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteResultListener {
    void onDeleteResult(boolean success);
  }

  private final DeleteResultListener listener;

  public FileDeleteTask(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used; the result is false if nothing was deleted, such as for a
    // missing file.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    listener.onDeleteResult(success);
  }
}
