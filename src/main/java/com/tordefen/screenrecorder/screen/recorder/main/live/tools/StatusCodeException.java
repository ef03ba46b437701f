/*
 * Holds the HTTP status code of an unsuccessful response; being an IOException lets it be thrown
 * from an OkHttp interceptor.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools;

import android.support.annotation.Keep;

import java.io.IOException;

@Keep
public class StatusCodeException extends IOException {
  private int mStatusCode;

  public StatusCodeException(int statusCode) {
    super("status error: " + statusCode);
    mStatusCode = statusCode;
  }

  public int getStatusCode() {
    return mStatusCode;
  }
}
