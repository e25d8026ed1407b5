// Stand-in for the Fast Android Networking library's request and its builders
// (com.androidnetworking): GET, POST/PUT/DELETE with form or JSON body, and multipart uploads with
// files, sent for real through the OkHttpClient the caller sets (enqueued, so off the caller's
// thread). Answers go to the listener on the main thread; a non-2xx answer or an I/O failure goes
// to onError as an ANError. Own code written from IxbeNia's calls; only the members IxbeNia uses.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseAndStringRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a builder's settings into one OkHttp request for each getAs... call and sends it
 * asynchronously. execute picks the HTTP method and a body from buildBody, trying multipart first,
 * then JSON, then form fields, and otherwise sending no body. It reads the whole answer body off
 * the main thread and passes it through a Delivery, which parses it for the chosen listener and
 * posts either the result or an ANError to the main thread.
 */
public class ANRequest {

    private static final String TAG = "ANRequest";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** What the caller wants from the answer; decides how the body is handed over. */
    private interface Delivery {
        void success(Response response, String body) throws JSONException;

        void error(ANError error);
    }

    private final String mMethod;
    private final String mUrl;
    private final Map<String, String> mHeaders;
    private final OkHttpClient mOkHttpClient;
    private final Map<String, String> mBodyParameters;
    private final JSONObject mJSONObjectBody;
    private final Map<String, String> mMultipartParameters;
    private final Map<String, File> mMultipartFiles;
    private final boolean mMultipart;

    private ANRequest(RequestBuilder<?> builder, Map<String, String> bodyParameters, JSONObject jsonBody,
                      Map<String, String> multipartParameters, Map<String, File> multipartFiles, boolean multipart) {
        mMethod = builder.mMethod;
        mUrl = builder.mUrl;
        mHeaders = builder.mHeaders;
        // Without a client from setOkHttpClient, each request here builds its own new
        // OkHttpClient, with its own connection pool and dispatcher, whereas the library falls
        // back to one shared client.
        mOkHttpClient = builder.mOkHttpClient != null ? builder.mOkHttpClient : new OkHttpClient();
        mBodyParameters = bodyParameters;
        mJSONObjectBody = jsonBody;
        mMultipartParameters = multipartParameters;
        mMultipartFiles = multipartFiles;
        mMultipart = multipart;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(new Delivery() {
            @Override
            public void success(Response response, String body) throws JSONException {
                final JSONObject json = new JSONObject(body);
                mMainHandler.post(() -> listener.onResponse(json));
            }

            @Override
            public void error(ANError error) {
                mMainHandler.post(() -> listener.onError(error));
            }
        });
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        execute(new Delivery() {
            @Override
            public void success(Response response, String body) throws JSONException {
                final JSONArray json = new JSONArray(body);
                mMainHandler.post(() -> listener.onResponse(json));
            }

            @Override
            public void error(ANError error) {
                mMainHandler.post(() -> listener.onError(error));
            }
        });
    }

    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        execute(new Delivery() {
            @Override
            public void success(Response response, String body) {
                mMainHandler.post(() -> listener.onResponse(response));
            }

            @Override
            public void error(ANError error) {
                mMainHandler.post(() -> listener.onError(error));
            }
        });
    }

    public void getAsOkHttpResponseAndString(final OkHttpResponseAndStringRequestListener listener) {
        execute(new Delivery() {
            @Override
            public void success(Response response, String body) {
                mMainHandler.post(() -> listener.onResponse(response, body));
            }

            @Override
            public void error(ANError error) {
                mMainHandler.post(() -> listener.onError(error));
            }
        });
    }

    private RequestBody buildBody() {
        if (mMultipart) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : mMultipartParameters.entrySet()) {
                multipart.addFormDataPart(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, File> e : mMultipartFiles.entrySet()) {
                File file = e.getValue();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                multipart.addFormDataPart(e.getKey(), file.getName(),
                        RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
            }
            if (mMultipartParameters.isEmpty() && mMultipartFiles.isEmpty()) {
                // OkHttp refuses a multipart body without parts
                multipart.addFormDataPart("", "");
            }
            return multipart.build();
        }
        if (mJSONObjectBody != null) {
            return RequestBody.create(JSON, mJSONObjectBody.toString());
        }
        if (mBodyParameters != null && !mBodyParameters.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : mBodyParameters.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            return form.build();
        }
        return null;
    }

    private void execute(final Delivery delivery) {
        Request.Builder request = new Request.Builder();
        try {
            request.url(mUrl);
        } catch (IllegalArgumentException e) {
            delivery.error(new ANError(ANError.CONNECTION_ERROR, 0, null, null, e));
            return;
        }
        for (Map.Entry<String, String> e : mHeaders.entrySet()) {
            request.header(e.getKey(), e.getValue());
        }
        RequestBody body = buildBody();
        if ("GET".equals(mMethod)) {
            request.get();
        } else if ("DELETE".equals(mMethod) && body == null) {
            request.delete();
        } else {
            request.method(mMethod, body != null ? body : new FormBody.Builder().build());
        }

        mOkHttpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, mMethod + " " + mUrl + " failed: " + e);
                delivery.error(new ANError(ANError.CONNECTION_ERROR, 0, null, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // the body is read here, off the main thread, and handed over as a string;
                // the response handed on carries a copy of it
                String text;
                Response copy;
                try (ResponseBody responseBody = response.body()) {
                    MediaType type = responseBody != null ? responseBody.contentType() : null;
                    text = responseBody != null ? responseBody.string() : "";
                    copy = response.newBuilder().body(ResponseBody.create(type, text)).build();
                } catch (IOException e) {
                    delivery.error(new ANError(ANError.CONNECTION_ERROR, response.code(), null, response, e));
                    return;
                }
                if (!copy.isSuccessful()) {
                    delivery.error(new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, copy.code(), text, copy, null));
                    return;
                }
                try {
                    delivery.success(copy, text);
                } catch (JSONException e) {
                    delivery.error(new ANError(ANError.PARSE_ERROR, copy.code(), text, copy, e));
                }
            }
        });
    }

    /** What all builders share: headers, user agent, client, priority (kept only: OkHttp has none). */
    public abstract static class RequestBuilder<T extends RequestBuilder<T>> {
        final String mMethod;
        final String mUrl;
        final Map<String, String> mHeaders = new LinkedHashMap<>();
        OkHttpClient mOkHttpClient;
        Priority mPriority = Priority.MEDIUM;

        RequestBuilder(String method, String url) {
            mMethod = method;
            mUrl = url;
        }

        abstract T self();

        public T addHeaders(String key, String value) {
            mHeaders.put(key, value);
            return self();
        }

        public T setUserAgent(String userAgent) {
            mHeaders.put("User-Agent", userAgent);
            return self();
        }

        public T setOkHttpClient(OkHttpClient okHttpClient) {
            mOkHttpClient = okHttpClient;
            return self();
        }

        public T setPriority(Priority priority) {
            mPriority = priority;
            return self();
        }

        public abstract ANRequest build();
    }

    public static class GetRequestBuilder extends RequestBuilder<GetRequestBuilder> {

        public GetRequestBuilder(String url) {
            super("GET", url);
        }

        @Override
        GetRequestBuilder self() {
            return this;
        }

        @Override
        public ANRequest build() {
            return new ANRequest(this, null, null, null, null, false);
        }
    }

    /** POST, PUT and DELETE: a form body from the body parameters, or a JSON body. */
    public static class PostRequestBuilder extends RequestBuilder<PostRequestBuilder> {
        private final Map<String, String> mBodyParameters = new LinkedHashMap<>();
        private JSONObject mJSONObjectBody;

        public PostRequestBuilder(String method, String url) {
            super(method, url);
        }

        @Override
        PostRequestBuilder self() {
            return this;
        }

        /** A null value is left out, so the server sees the field as unset. */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            if (value != null) {
                mBodyParameters.put(key, value);
            }
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            mJSONObjectBody = jsonObject;
            return this;
        }

        @Override
        public ANRequest build() {
            return new ANRequest(this, mBodyParameters, mJSONObjectBody, null, null, false);
        }
    }

    /** POST as multipart/form-data with parameters and files. */
    public static class MultiPartBuilder extends RequestBuilder<MultiPartBuilder> {
        private final Map<String, String> mMultipartParameters = new LinkedHashMap<>();
        private final Map<String, File> mMultipartFiles = new LinkedHashMap<>();

        public MultiPartBuilder(String url) {
            super("POST", url);
        }

        @Override
        MultiPartBuilder self() {
            return this;
        }

        /** A null value is left out, so the server sees the field as unset. */
        public MultiPartBuilder addMultipartParameter(String key, String value) {
            if (value != null) {
                mMultipartParameters.put(key, value);
            }
            return this;
        }

        public MultiPartBuilder addMultipartParameter(Map<String, String> parameters) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                addMultipartParameter(e.getKey(), e.getValue());
            }
            return this;
        }

        /** A null file is left out (no image part). */
        public MultiPartBuilder addMultipartFile(String key, File file) {
            if (file != null) {
                mMultipartFiles.put(key, file);
            }
            return this;
        }

        public MultiPartBuilder addMultipartFile(Map<String, File> files) {
            for (Map.Entry<String, File> e : files.entrySet()) {
                addMultipartFile(e.getKey(), e.getValue());
            }
            return this;
        }

        @Override
        public ANRequest build() {
            return new ANRequest(this, null, null, mMultipartParameters, mMultipartFiles, true);
        }
    }
}
