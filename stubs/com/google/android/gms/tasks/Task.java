/*
 * Stand-in for Google Play services' Task (see README): a result that is already known when
 * the task is handed out, so listeners run as they are added.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
  private final T result;
  private final Exception failure;

  private Task(T result, Exception failure) {
    this.result = result;
    this.failure = failure;
  }

  public static <T> Task<T> succeeded(T result) { return new Task<>(result, null); }
  public static <T> Task<T> failed(Exception failure) { return new Task<>(null, failure); }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    if (failure == null) listener.onSuccess(result);
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) {
    if (failure != null) listener.onFailure(failure);
    return this;
  }
}
