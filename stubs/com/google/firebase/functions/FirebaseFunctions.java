/*
 * Stand-in for Firebase Functions (com.google.firebase.functions), which no registry here serves.
 * The only callable the app uses is its purchase-verification server, so this stand-in always
 * refuses: every call completes with {"verified": false}.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference();
    }
}
