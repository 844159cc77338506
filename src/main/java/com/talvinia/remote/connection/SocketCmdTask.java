/*
 * Runs a command as an AsyncTask that holds its callback only weakly, so the task never keeps it
 * alive. Each stage looks the callback up again and does nothing for it once it is collected;
 * subclasses do the work in the two-argument doInBackground, which receives the live callback.
 */
package com.talvinia.remote.connection;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

abstract class SocketCmdTask<Params, Progress, Result extends String, TaskCallback extends SocketCmdCallback> extends AsyncTask<Params, Progress, Result> {

  private static final String TAG = SocketCmdTask.class.getSimpleName();
  private static final boolean DBG = RemoteUtils.DBG;

  private final WeakReference<TaskCallback> mRef;

  public SocketCmdTask(final TaskCallback callbacks) {
    this.mRef = new WeakReference<>(callbacks);
  }

  @Override
  protected final void onPreExecute() {
    final TaskCallback callbacks = this.mRef.get();
    if (callbacks != null) {
      callbacks.onPreExecute();
    }
  }

  @Override
  protected Result doInBackground(Params... params) {
    final TaskCallback callbacks = this.mRef.get();
    if (callbacks != null) {
      return doInBackground(callbacks, params);
    } else {
      // With the callback gone, the subclass work is skipped and the task's result is null.
      return null;
    }
  }

  @Override
  protected final void onPostExecute(final Result result) {
    final TaskCallback callbacks = this.mRef.get();
    if (callbacks != null) {
      callbacks.onResult(result);
    }
  }

  protected abstract Result doInBackground(final TaskCallback callbacks, final Params... params);

}
