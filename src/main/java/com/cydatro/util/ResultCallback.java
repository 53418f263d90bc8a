/*
 * Receives a response body, or null on failure, from Counter's requests.
 */
package com.cydatro.util;

abstract class ResultCallback {
    public abstract void onResult(String result);
}
