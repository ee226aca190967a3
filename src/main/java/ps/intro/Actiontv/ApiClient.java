/*
 * Sends JSON requests to the panel over HTTP and hands the parsed answers back on Android's main
 * thread. Both public entry points go through send, which posts the body on a pooled background
 * thread, parses the reply with the parser the entry point chose, and posts either the result or
 * an ANError through a main-looper Handler. HTTP, connection and parse failures all reach the same
 * onError callback, and requests share no state, so concurrent ones may answer in any order.
 */
package ps.intro.Actiontv;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Talks to the panel. Every request is one JSON object with a "mode", posted to the address in
 * R.string.panel_url on a background thread; the answer, or the failure, reaches the callback on
 * the main thread.
 */
public class ApiClient {

    private static ApiClient instance;

    /**
     * A cached pool reuses idle threads and creates new ones when needed, so a slow request never
     * holds up another.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    /**
     * Synchronized, so two threads asking at once still get the same single instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * For answers that are a JSON object.
     */
    public void sendRequest(final JSONObject body, final ApiObjectCallback cb) {
        send(body, JSONObject::new, cb::onSuccess, cb::onError);
    }

    /**
     * For answers that are a JSON array.
     */
    public void request(final JSONObject body, final ApiCallback cb) {
        send(body, JSONArray::new, cb::onResponse, cb::onError);
    }

    private interface Parser<T> {
        T parse(String text) throws JSONException;
    }

    private interface Receiver<T> {
        void receive(T value);
    }

    private <T> void send(final JSONObject body, final Parser<T> parser, final Receiver<T> onAnswer, final Receiver<ANError> onError) {
        // Looked up before the task is queued, so the resource read happens on the calling thread.
        final String address = Application.getContext().getString(R.string.panel_url);
        executor.execute(() -> {
            // Declared outside the try so that the JSONException handler can attach the raw text
            // that failed to parse.
            String text = null;
            try {
                text = post(address, body);
                T response = parser.parse(text);
                onMainThread(() -> onAnswer.receive(response));
            } catch (ANError error) {
                onMainThread(() -> onError.receive(error));
            } catch (JSONException e) {
                // A parse failure is wrapped as an ANError that carries the raw reply, so callers
                // only ever see one error type; for example, a reply of "[]" given to
                // JSONObject::new ends up here.
                ANError error = new ANError("parseError: " + e.getMessage(), text);
                onMainThread(() -> onError.receive(error));
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Posts the body and gives back the text of a 2xx answer. Anything else is an ANError with
     * the answer's text, if there was one, as its body.
     */
    private static String post(String address, JSONObject body) throws ANError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Each limit is 15000 ms: one for connecting, one for each wait while reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // Non-2xx replies are read from the error stream, which can be null; read turns that
            // into an empty string.
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                throw new ANError("responseFromServerError: HTTP " + code, text);
            }
            return text;
        } catch (IOException e) {
            // Any I/O failure, including a timeout, becomes an ANError with an empty body.
            throw new ANError("connectionError: " + e, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * For example, a 20000-byte body is read as 8192, 8192 and 3616 bytes and then decoded once,
     * so a UTF-8 character split across two reads still decodes whole.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public interface ApiObjectCallback {
        void onSuccess(JSONObject response);

        void onError(ANError error);
    }

    public interface ApiCallback {
        void onResponse(JSONArray response);

        void onError(ANError error);
    }
}
