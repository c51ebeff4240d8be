/*
 * Lazily created singleton that builds one ApiRequestImpl on first getInstance and hands it out as
 * the IApiRequest through getApi.
 */
package com.priralio.code.base.net.api;

public class ApiClient {
    public static final String TAG = "ApiClient";

    private IApiRequest mApi;

    private ApiClient() {
        init();
    }

    public static ApiClient getInstance() {
        return SingleHolder.apiClient;
    }

    private static class SingleHolder {
        private static final ApiClient apiClient = new ApiClient();
    }

    private void init() {
        mApi = new ApiRequestImpl();
    }

    public IApiRequest getApi() {
        return mApi;
    }

}
