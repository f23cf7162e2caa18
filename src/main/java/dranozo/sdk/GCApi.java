package dranozo.sdk;

import android.os.AsyncTask;

import dranozo.sdk.utilities.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrappers for JSON POST calls to the DranoZo API. Each call reports through its
 * callbacks, not through a return value.
 */
public class GCApi {

  private static final Log log = new Log("GCApi", true, true, true);

  /**
   * If parse throws JSONException, onPostExecute treats the reply as an error document instead of
   * a result.
   */
  private interface ResponseParser {

    Object parse(JSONObject response) throws JSONException;
  }

  public static class Error {

    public String code;
    public String message;

    public Error(String code, String message) {
      this.code = code;
      this.message = message;
    }

    /**
     * Both fields are required; a missing one throws, and onPostExecute turns that into
     * "garbled-response".
     */
    public Error(JSONObject json) throws JSONException {
      this.code = json.getString("error_code");
      this.message = json.getString("error_message");
    }

    @Override
    public String toString() {
      return "code:" + code + " message: " + message;
    }
  }

  public interface SuccessCallback<T> {
    void success(T result);
  }

  public interface ErrorCallback {
    void error(Error error);
  }

  /**
   * Failures found here call errorCallback synchronously on the caller's thread, before any
   * network work. The callbacks are raw types, so the parser's result must match the T of the
   * caller's SuccessCallback.
   */
  private static void request(String method, int timeoutSeconds, SuccessCallback successCallback, ErrorCallback errorCallback, ResponseParser parser, Object... args) {

    URL url;
    try {
      url = new URL("https://" + DranoZo.getApiSiteHost() + "/dranozo/" + method);
    } catch (MalformedURLException e) {
      errorCallback.error(new Error("bad-url", "could not parse the url for method: " + method));
      DranoZo.events().track("Error Viewed", "Error", "bad url for method: " + method);
      return;
    }

    if (!GCState.hasSession()) {
      errorCallback.error(new Error("no-access-token", "There seems to be an error talking with the DranoZo servers. Are you offline?"));
      DranoZo.events().track("Error Viewed", "Error", "No Access Token (GCApi)");
      return;
    }

    // args alternate key and value: "email", "a@b", "existing_users_only", true becomes
    // {"email":"a@b","existing_users_only":true}. Boxed numbers and booleans are unboxed to pick
    // the primitive put overloads, and a long[] becomes a JSON array.
    JSONObject finalArgs = new JSONObject();
    if (args != null) {
      for (int i = 0; i < args.length; i += 2) {
        try {
          String key = (String) args[i];
          Object value = args[i + 1];
          if (value instanceof long[]) {
            finalArgs.put(key, new JSONArray((Object) value));
          } else if (value instanceof Boolean) {
            finalArgs.put(key, (boolean)(Boolean) value);
          } else if (value instanceof Integer) {
            finalArgs.put(key, (int)(Integer) value);
          } else if (value instanceof Long) {
            finalArgs.put(key, (long)(Long) value);
          } else if (value instanceof String) {
            finalArgs.put(key, value);
          } else {
            finalArgs.put(key, value);
          }
        } catch (JSONException e) {
          // The loop stops at the first pair that fails, and pairs already put stay in the body
          // sent below.
          errorCallback.error(new Error("bad-input", "Could not serialize arguments"));
          break;
        }
      }
    }


    // execute runs doInBackground on a background thread and then onPostExecute on the UI thread,
    // so every callback after this point arrives on the UI thread.
    RequestTask requestTask = new RequestTask();
    requestTask.url = url;
    requestTask.timeoutSeconds = timeoutSeconds;
    requestTask.successCallback = successCallback;
    requestTask.errorCallback = errorCallback;
    requestTask.body = finalArgs.toString();
    requestTask.parser = parser;
    requestTask.execute();
  }

  /**
   * Every return path of doInBackground leaves either error or response set, and onPostExecute
   * branches on that.
   */
  private static class RequestTask extends AsyncTask<Void, Void, Void> {

    public URL url;
    public int timeoutSeconds;
    public SuccessCallback successCallback;
    public ErrorCallback errorCallback;
    public String body;
    public ResponseParser parser;

    private Error error;
    private String response;

    @Override
    protected Void doInBackground(Void... params) {
      log.info("calling api:" + url.toString());

      HttpURLConnection urlConnection;
      try {
        urlConnection = ((HttpURLConnection) url.openConnection());
      } catch (IOException e) {
        error = new Error("error", "Unexpected error: " + e.toString());
        return null;
      }
      try {
        urlConnection.setRequestMethod("POST");
      } catch (ProtocolException e) {
        error = new Error("error", "Unexpected error: " + e.toString());
        return null;
      }

      urlConnection.setRequestProperty("Content-Type", "application/json");
      urlConnection.setRequestProperty("Accept", "application/json");
      urlConnection.setRequestProperty("X-Access-Token", GCState.getAccessToken());

      // The timeout is split evenly between connecting and reading: 30 becomes 15 * 1000 = 15000
      // ms each. Integer division truncates, so 5 gives 2000 ms each.
      urlConnection.setConnectTimeout(timeoutSeconds / 2 * 1000);
      urlConnection.setReadTimeout(timeoutSeconds / 2 * 1000);
      urlConnection.setDoOutput(true);

      // Writing the body opens the connection, so an unknown host or a failed TLS handshake is
      // reported here as "offline", and anything else as "http-error" with the exception's class
      // name.
      try {
        OutputStream os = urlConnection.getOutputStream();
        os.write(this.body.getBytes(StandardCharsets.UTF_8));
        os.close();
      } catch (UnknownHostException e) {
        error = new Error("offline", "Could not connect to DranoZo servers. Are you online?");
        return null;
      } catch (SSLHandshakeException e) {
        error = new Error("offline", "Could not connect to DranoZo servers. Are you online?");
        return null;
      } catch (Exception e) {
        error = new Error("http-error", "Unexpected request error: " + e.getClass().getCanonicalName());
        return null;
      }

      InputStream in;

      try {
        try {
          in = urlConnection.getInputStream();
        } catch (IOException e) {
          // getInputStream throws for HTTP error statuses; the body is then in the error stream
          in = urlConnection.getErrorStream();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder everything = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          // Lines are trimmed and joined with no separator; JSON allows line breaks only between
          // tokens, so the joined text still parses.
          everything.append(line.trim());
        }

        response = everything.toString();

      } catch (UnknownHostException e) {
        error = new Error("offline", "Could not connect to DranoZo servers. Are you online?");
        return null;
      } catch (SSLHandshakeException e) {
        error = new Error("offline", "Could not connect to DranoZo servers. Are you online?");
        return null;
      } catch (Exception e) {
        error = new Error("http-error", "Unexpected request error: " + e.getClass().getCanonicalName());
        return null;
      } finally {
        // Runs on success and on every error return of this block.
        urlConnection.disconnect();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // The HTTP status is never checked, so the body alone decides success. For example,
      // {"error_code":"x","error_message":"y"} sent to emailLogin fails on need_code, is parsed
      // again as Error(x, y), and goes to errorCallback.
      if (error != null) {
        errorCallback.error(error);
      } else {

        JSONObject doc;

        try {
          doc = new JSONObject(response);
          Object parseResult = parser.parse(doc);
          successCallback.success(parseResult);
        } catch (JSONException e) {
          try {
            doc = new JSONObject(response);
            errorCallback.error(new Error(doc));
          } catch (JSONException e1) {
            errorCallback.error(new Error("garbled-response", "Could not parse response from server."));
          }
        }
      }
    }
  }

  //
  // Methods
  //

  public static class emailLoginResponse {

    public Boolean needCode;
    public int codeLength;
    public String tokens;

    /**
     * All three keys are required; a reply missing any of them is handled as an error document.
     */
    public emailLoginResponse(JSONObject json) throws JSONException {
      this.needCode = json.getBoolean("need_code");
      this.codeLength = json.getInt("code_length");
      this.tokens = json.getString("tokens");
    }
  }

  /**
   * Sends email, existing_users_only and the fixed email_source "Onboarding", with a 30 second
   * timeout.
   */
  public static void emailLogin(String email, boolean existingUsersOnly, SuccessCallback<emailLoginResponse> successCallback, ErrorCallback errorCallback) {
    request("emaillogin", 30, successCallback, errorCallback, new ResponseParser() {
          @Override
          public Object parse(JSONObject response) throws JSONException {
            return new emailLoginResponse(response);
          }
        },
        "email", email,
        "email_source", "Onboarding",
        "existing_users_only", existingUsersOnly
    );
  }

  public static class emailLoginPincodeResponse {

    public String tokens;

    public emailLoginPincodeResponse(JSONObject json) throws JSONException {
      this.tokens = json.getString("tokens");
    }
  }


  /**
   * The tokens in the reply are the only value that reaches the caller.
   */
  public static void emailLoginPincode(String email, String pincode, SuccessCallback<emailLoginPincodeResponse> successCallback, ErrorCallback errorCallback) {
    request("emailloginpincode", 30, successCallback, errorCallback, new ResponseParser() {
          @Override
          public Object parse(JSONObject response) throws JSONException {
            return new emailLoginPincodeResponse(response);
          }
        },
        "email", email,
        "pincode", pincode);
  }

  /**
   * The parser ignores the reply and returns 0, so any body that parses as a JSON object reaches
   * successCallback with 0. gameIds is sent as a JSON array under "game_ids".
   */
  public static void wishlistSet(long[] gameIds, SuccessCallback<Integer> successCallback, ErrorCallback errorCallback) {
    request("wishlistset", 30, successCallback, errorCallback, new ResponseParser() {
          @Override
          public Object parse(JSONObject response) throws JSONException {
            return 0;
          }
        },
        "game_ids", gameIds);
  }

}
