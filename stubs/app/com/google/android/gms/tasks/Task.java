// Stand-in for Play services' Task, for the code scanner stand-in: its outcome is known when it is
// made, so each listener of that outcome runs as it is added.
package com.google.android.gms.tasks;

public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnCanceledListener { void onCanceled(); }
    public interface OnFailureListener { void onFailure(Exception error); }

    private final T result;
    private final Exception error;
    private final boolean cancelled;

    private Task(T result, Exception error, boolean cancelled) { this.result = result; this.error = error; this.cancelled = cancelled; }

    public static <T> Task<T> of(T result) { return new Task<>(result, null, false); }
    public static <T> Task<T> failed(Exception error) { return new Task<>(null, error, false); }
    public static <T> Task<T> cancelled() { return new Task<>(null, null, true); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) { if (!cancelled && error == null) listener.onSuccess(result); return this; }
    public Task<T> addOnCanceledListener(OnCanceledListener listener) { if (cancelled) listener.onCanceled(); return this; }
    public Task<T> addOnFailureListener(OnFailureListener listener) { if (error != null) listener.onFailure(error); return this; }
}
