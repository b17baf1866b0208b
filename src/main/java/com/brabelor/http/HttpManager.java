/*
 * Keeps one lazily created, shared set of a base URL and an OkHttpClient, and builds the
 * AdSyncApiService Retrofit interface from them. Callers pick the host, either as a string or as a
 * dev/production choice from CSyncApi, and may add headers or swap in a client before asking for
 * the service. Each getApiService call builds a new Retrofit from whatever is set at that moment,
 * so setters affect only services created after them.
 */
package com.brabelor.http;

import com.brabelor.http.api.AdSyncApiService;

import java.io.IOException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager {
    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static HttpManager sHttpManager = null;

    private OkHttpClient mClient = null;
    private String mBaseUrl = null;

    /**
     * 생성자
     */
    private HttpManager() {
    }

    /**
     * 인스턴스
     */
    public static HttpManager getInstance() {
        if (sHttpManager == null) {
            sHttpManager = new HttpManager();
        }

        return sHttpManager;
    }

    /**
     * 서버 URL을 설정한다.
     */
    public void setServerUrl(String serverUrl) {
        // Not checked here; Retrofit's baseUrl checks it only when getApiService runs.
        mBaseUrl = serverUrl;
    }

    /**
     * cSync 서버 정보를 설정한다.
     */
    public void setServerUrl(boolean isDev) {
        if (isDev) {
            mBaseUrl = CSyncApi.API_HOST_DEV;
        } else {
            mBaseUrl = CSyncApi.API_HOST;
        }
    }

    /**
     * 헤더값을 설정한다.
     */
    public void setHeader(final Map<String, String> map) {
        // Built on the current client, if any: the last interceptor added sets the headers sent.
        mClient = (mClient == null ? new OkHttpClient.Builder() : mClient.newBuilder())
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request request = chain.request();
                        // Replaces every header on the outgoing request with the map's entries,
                        // keeping method and body. Headers.of runs on each request, so later
                        // changes to the caller's map show up in later requests.
                        return chain.proceed(request.newBuilder().headers(Headers.of(map)).method(request.method(), request.body()).build());
                    }
                })
                .build();
    }

    /**
     * HTTP Client를 설정한다.
     */
    public void setClient(OkHttpClient client) {
        // Replaces any client built by setHeader along with its header interceptors; passing null
        // sends getApiService down the no-client path.
        mClient = client;
    }

    /**
     * HTTP Client
     */
    public OkHttpClient getClient() {
        return mClient;
    }

    /**
     * Server URL
     *
     * @return String
     */
    public String getServerUrl() {
        return mBaseUrl;
    }

    /**
     * RetroFit 객체 생성
     */
    public AdSyncApiService getApiService() {
        // With no URL set, the production host is used and kept for later calls.
        if (mBaseUrl == null) {
            mBaseUrl = CSyncApi.API_HOST;
        }

        Retrofit retrofit;
        // Without a client, Retrofit makes its own default OkHttpClient, so no custom headers are
        // sent.
        if (mClient == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } else {
            retrofit = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(mClient)
                    .build();
        }

        return retrofit.create(AdSyncApiService.class);
    }
}
