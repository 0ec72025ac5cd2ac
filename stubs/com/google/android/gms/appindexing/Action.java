/* Stand-in for the legacy App Indexing API: see Thing. */
package com.google.android.gms.appindexing;

public final class Action {
    private Action() {
    }

    public static final class Builder {
        /**
         * The action type, object and status are dropped; the built Action carries none.
         */
        public Builder(String actionType) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
