// Stand-in for Play services' Matter CommissioningService: links the app's commissioning service
// (an android.app.Service Play services binds) to Play services, which asks it to commission.
package com.google.android.gms.home.matter.commissioning;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public final class CommissioningService {
    public interface Callback {
        void onCommissioningRequested(CommissioningRequestMetadata metadata);
    }

    private final Callback callback;
    private final IBinder binder = new ServiceBinder(this);
    private TaskCompletionSource<String> pending;

    private CommissioningService(Callback callback) { this.callback = callback; }

    /** What the app's service returns from onBind. */
    public IBinder asBinder() { return binder; }

    /** Play services' side: the service behind a binder from asBinder(). */
    public static CommissioningService fromBinder(IBinder binder) {
        if (!(binder instanceof ServiceBinder)) {
            throw new IllegalArgumentException("not a commissioning service binder: " + binder);
        }
        return ((ServiceBinder) binder).service;
    }

    /** Play services' side: asks the app to commission; completes with the reported token. */
    public Task<String> requestCommissioning(CommissioningRequestMetadata metadata) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        synchronized (this) {
            if (pending != null && !pending.getTask().isComplete()) {
                return Tasks.forException(new IllegalStateException("a commissioning request is already pending"));
            }
            pending = source;
        }
        callback.onCommissioningRequested(metadata);
        return source.getTask();
    }

    /**
     * Play services' version returns a Task for sending the report; this one returns nothing and
     * throws at once if no request is open or it was already answered.
     */
    public void sendCommissioningComplete(CommissioningCompleteMetadata metadata) {
        if (!pendingRequest().trySetResult(metadata.getToken())) {
            throw new IllegalStateException("commissioning request already answered");
        }
    }

    /**
     * Also void here, where Play services returns a Task.
     */
    public void sendCommissioningError(CommissioningError error) {
        if (!pendingRequest().trySetException(new IllegalStateException("commissioning failed: " + error))) {
            throw new IllegalStateException("commissioning request already answered");
        }
    }

    private synchronized TaskCompletionSource<String> pendingRequest() {
        if (pending == null) throw new IllegalStateException("no commissioning request was made");
        return pending;
    }

    private static final class ServiceBinder extends Binder {
        final CommissioningService service;

        ServiceBinder(CommissioningService service) { this.service = service; }
    }

    public static final class Builder {
        private Callback callback;

        public Builder(Context context) {} // the service's context; this stand-in needs nothing from it

        public Builder setCallback(Callback callback) { this.callback = callback; return this; }

        public CommissioningService build() {
            if (callback == null) throw new IllegalStateException("a callback is required");
            return new CommissioningService(callback);
        }
    }
}
