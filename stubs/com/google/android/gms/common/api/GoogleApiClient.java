/*
 * Stand-in for the GoogleApiClient that the legacy App Indexing API is reached through (see
 * com.google.android.gms.appindexing.Thing): it takes the calls and connects to nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public final class GoogleApiClient {
    private GoogleApiClient() {
    }

    public void connect() {
    }

    public void blockingConnect() {
    }

    public void disconnect() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
