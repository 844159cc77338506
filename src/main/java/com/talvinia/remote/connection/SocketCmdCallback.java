/*
 * Methods a caller implements to hear of a command's start, result and cancellation.
 */
package com.talvinia.remote.connection;

interface SocketCmdCallback {
  void onPreExecute();
  void onResult(String result);
  void onCancelled();
}
