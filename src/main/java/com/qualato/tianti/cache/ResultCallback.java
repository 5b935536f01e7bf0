/*
 * Reports an asynchronous result: a value on success, or an error with a message.
 */
package com.qualato.tianti.cache;

import com.qualato.tianti.network.RequestError;

public interface ResultCallback<T> {
    void onSuccess(T t);
    void onError(RequestError error, String message);
}
