/* Stand-in for the VOD upload SDK: how parts are sent, retries and timeouts in milliseconds. */
package com.alibaba.sdk.android.vod.upload.session;

public class VodHttpClientConfig {
    private int maxRetryCount = 2;
    private int connectionTimeout = 15000;
    private int socketTimeout = 15000;

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public static class Builder {
        private final VodHttpClientConfig config = new VodHttpClientConfig();

        public Builder setMaxRetryCount(int count) {
            config.maxRetryCount = count;
            return this;
        }

        public Builder setConnectionTimeout(int timeout) {
            config.connectionTimeout = timeout;
            return this;
        }

        public Builder setSocketTimeout(int timeout) {
            config.socketTimeout = timeout;
            return this;
        }

        public VodHttpClientConfig build() {
            return config;
        }
    }
}
