// Stand-in for the Facebook Login SDK's FacebookCallback (a sign-in service; not rebuilt): hears
// how a login ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();
}
