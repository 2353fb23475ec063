/*
 * Performs one HTTP GET or POST in the background and returns the response body as the task's
 * string result. The constructor copies query and post parameters into private maps. doWork builds
 * the URL, opens an HttpURLConnection kept in a field, writes form-encoded data for POST, and
 * reads the body only for a 200 response. Failures become TaskFailureException with a Reason, and
 * the connection is disconnected in doWork's finally block and again by doDestroy if still held.
 */
package com.valvonex.sdk.task;

import android.net.Uri;
import android.text.TextUtils;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.Vlog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpTask extends BackgroundTask<String> {
   public enum RequestMethod { GET, POST }
   private static final String LOG_TAG = "HttpTask";

   private String urlBase = null;
   private Map<String, Object> queryParams = new HashMap<>();
   private RequestMethod requestMethod;
   private Map<String, Object> postData = new HashMap<>();
   private HttpURLConnection connection = null;

   public HttpTask(String urlBase, RequestMethod requestMethod, Map<String, Object> queryParams,
                   Map<String, Object> postData) {
      super("HttpTask");
      // This sum is also what getTimeout() returns below, where it serves as both the connect and
      // read timeout of the connection.
      withTimeout(Config.getHttpRequestTimeout() + 500);  // cut off anything taking too long
      this.urlBase = urlBase;
      this.requestMethod = requestMethod;
      // The maps are copied, so later changes to the caller's maps do not affect this request; a
      // null map simply leaves the copy empty.
      if (queryParams != null) {
         this.queryParams.putAll(queryParams);
      }
      if (postData != null) {
         this.postData.putAll(postData);
      }
   }

   @Override
   protected void doWork() throws TaskFailureException {
      BufferedReader reader = null;
      OutputStream outputStream = null;
      if (TextUtils.isEmpty(urlBase)) {
         throw new TaskFailureException(Reason.INTERNAL_SDK, "URL is empty");
      }
      // Spaces in the base URL are escaped before parsing, and appendQueryParameter encodes each
      // key and value. Parameter order follows HashMap iteration, so it is not fixed.
      Uri.Builder builder = Uri.parse(urlBase.replaceAll(" ", "%20")).buildUpon();
      for (String key : queryParams.keySet()) {
         if (queryParams.get(key) != null) {
            builder.appendQueryParameter(key, queryParams.get(key).toString());
         } else {
            // A null value is sent as the literal text null rather than being left out.
            builder.appendQueryParameter(key, "null");
         }

      }
      String uri = builder.build().toString();
      Vlog.h(LOG_TAG, "Uri is " + uri);

      try {
         URL url = new URL(uri);
         connection = (HttpURLConnection) url.openConnection();
         // getTimeout() is a long and is narrowed to int for these millisecond settings.
         connection.setConnectTimeout((int)getTimeout());
         connection.setReadTimeout((int)getTimeout());
         connection.setUseCaches(false);
         connection.setDefaultUseCaches(false);
         // Output is enabled only for POST; a GET sends no body.
         connection.setDoOutput(requestMethod == RequestMethod.POST);
         connection.setRequestMethod(requestMethod.name());
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         connection.setRequestProperty("Accept", "application/json; charset=utf-8");

         if (requestMethod == RequestMethod.POST) {
            String postDataStr = formatPostData(postData);
            Vlog.h(LOG_TAG, "Post data is " + postDataStr);
            outputStream = connection.getOutputStream();
            outputStream.write(postDataStr.getBytes("UTF-8"));
            outputStream.close();
         }

         int responseCode = connection.getResponseCode();
         // Any code other than 200 fails the task, including other 2xx codes such as 204.
         if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new TaskFailureException(Reason.UNABLE_TO_CONNECT_TO_SERVER,
                  "HTTP GET returned with response code " + responseCode);
         }

         reader =
               new BufferedReader(
                     new InputStreamReader(connection.getInputStream()));
         StringBuilder buffer = new StringBuilder();
         String line = null;
         // readLine strips line terminators, so each line is rejoined with a newline. A non-empty
         // body therefore always ends with one, and an empty body gives the empty string.
         while ((line = reader.readLine()) != null) {
            buffer.append(line).append("\n");
         }
         Vlog.h(LOG_TAG, "Response body: " + buffer.toString());

         setResult(TaskResult.ok(buffer.toString()));
      } catch (MalformedURLException e) {
         throw new TaskFailureException(Reason.INTERNAL_SDK, "Malformed URL: " + e.toString());
      } catch (IOException e) {
         throw new TaskFailureException(Reason.UNABLE_TO_CONNECT_TO_SERVER, "IO exception: " + e.toString());
      } catch (Exception e) {
         // The non-200 TaskFailureException thrown above is not an IOException, so it lands here
         // and is rethrown unchanged instead of being wrapped as UNKNOWN.
         if (e instanceof TaskFailureException) {
            throw e;
         } else {
            throw new TaskFailureException(Reason.UNKNOWN, "Exception sending HTTP GET: " + e.toString());
         }
      } finally {
         if (outputStream != null) {
            try {
               outputStream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   /**
    * Joins key=value pairs with &, URL-encoding only the values. For example, {a: "x y", b: null}
    * gives a=x+y&b=null, in map order. A value that fails to encode is logged and dropped.
    */
   private String formatPostData(Map<String, Object> data) {
      StringBuilder b = new StringBuilder();

      for (String key : data.keySet()) {
         if (data.get(key) != null) {
            try {
               String value = URLEncoder.encode(data.get(key).toString(), "UTF-8");
               b.append(key).append("=").append(value).append("&");
            } catch (UnsupportedEncodingException e) {
               Vlog.w(LOG_TAG, "Error encoding HTTP param for " + key);
            }

         } else {
            b.append(key).append("=").append("null").append("&");
         }
      }

      // Removes the trailing & left by the loop; an empty map yields an empty string.
      if (b.length() > 0 && b.charAt(b.length() - 1) == '&') {
         b.deleteCharAt(b.length() - 1);
      }

      return b.toString();
   }

   @Override
   protected void doDestroy() {
      super.doDestroy();
      // Disconnects a connection still held in the field, so destroying the task also ends a
      // request in progress.
      if (connection != null) {
         connection.disconnect();
         connection = null;
      }
   }
}
