/*
 * Reports the app's first open to a server until the server confirms it. A saved flag stops
 * reporting once the open is recorded, and an AtomicBoolean allows one background attempt at a
 * time. The thread creates and saves a random installation id if none exists, then POSTs it as
 * JSON. It sets the flag only on HTTP 200 with recorded true; every failure is swallowed, so a
 * later call tries again.
 */
package ir.melrerio.shop;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class InstallReporting {
  private static final String ENDPOINT =
      "https://shop.example/?rest_route=/shop-installs/v1/first-open";
  private static final AtomicBoolean REPORTING = new AtomicBoolean();

  private InstallReporting() {}

  static void report(Context context) {
    SharedPreferences preferences =
        context.getSharedPreferences("shop_install_report", Context.MODE_PRIVATE);
    // Checks the saved flag first, then claims the in-flight slot; if an attempt is already
    // running, this call starts nothing.
    if (preferences.getBoolean("reported", false) || !REPORTING.compareAndSet(false, true)) return;

    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        String installation = preferences.getString("id", "");
        if (installation.isEmpty()) {
          // A random UUID with its hyphens removed, giving 32 hex characters.
          installation = UUID.randomUUID().toString().replace("-", "");
          // commit saves synchronously; if the id cannot be stored, nothing is sent.
          if (!preferences.edit().putString("id", installation).commit()) return;
        }

        JSONObject request = new JSONObject();
        request.put("platform", "android");
        request.put("installation_id", installation);
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        // With redirects not followed, a 3xx reply is not 200 and counts as a failed attempt.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Content-Type", "application/json");
        // Declares the exact UTF-8 byte count of the body up front.
        connection.setFixedLengthStreamingMode(body.length);
        connection.setDoOutput(true);
        try (OutputStream stream = connection.getOutputStream()) {
          stream.write(body);
        }

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          try (BufferedReader reader = new BufferedReader(
              new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Only the first line of the reply is parsed as JSON.
            JSONObject response = new JSONObject(reader.readLine());
            if (response.optBoolean("recorded")) {
              preferences.edit().putBoolean("reported", true).apply();
            }
          }
        }
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
        // Runs on every exit, including the early return and swallowed exceptions, so a later call
        // can start a new attempt.
        REPORTING.set(false);
      }
    }, "shop-install-report").start();
  }
}
