// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
