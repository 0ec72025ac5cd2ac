/* Stand-in for Firebase Functions: see FirebaseFunctions. */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;

public class HttpsCallableReference {
    HttpsCallableReference() {
    }

    public Task<HttpsCallableResult> call(Object data) {
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("verified", false);
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        // Ignores data and returns an already-finished task; the library's task completes after a
        // network call.
        source.setResult(new HttpsCallableResult(answer));
        return source.getTask();
    }
}
