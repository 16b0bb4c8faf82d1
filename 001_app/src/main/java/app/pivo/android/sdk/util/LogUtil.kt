/*
 * Wraps Timber logging behind one shared tag. A caller sets the tag first and then logs at debug,
 * info or error level, with or without a throwable.
 */
package app.pivo.android.sdk.util

import android.annotation.SuppressLint
import timber.log.Timber

object LogUtil {

    /**
     * One tag for every caller; it stays until the next tag() call replaces it.
     */
    private var tagString = ""

    /**
     * Returns the same object, so calls chain as tag("X").d("msg").
     */
    fun tag(tag: String): LogUtil {
        this.tagString = tag
        return this
    }

    @SuppressLint("LogNotTimber")
    fun d(message: String) {
        // If Timber cannot be loaded at run time, the error is caught and the message is dropped
        // without a trace.
        try {
            Timber.tag(tagString).d(message)
        } catch (e: NoClassDefFoundError) {
        }
    }

    @SuppressLint("LogNotTimber")
    fun d(throwable: Throwable, message: String) {
        try {
            Timber.tag(tagString).d(throwable, message)
        } catch (e: NoClassDefFoundError) {
        }
    }

    @SuppressLint("LogNotTimber")
    fun i(message: String) {
        try {
            Timber.tag(tagString).i(message)
        } catch (e: NoClassDefFoundError) {
        }
    }

    @SuppressLint("LogNotTimber")
    fun i(throwable: Throwable?, message: String) {
        try {
            Timber.tag(tagString).i(throwable, message)
        } catch (e: NoClassDefFoundError) {
        }
    }

    @SuppressLint("LogNotTimber")
    fun e(message: String) {
        try {
            Timber.tag(tagString).e(message)
        } catch (e: NoClassDefFoundError) {
        }
    }

    @SuppressLint("LogNotTimber")
    fun e(throwable: Throwable, message: String) {
        try {
            Timber.tag(tagString).e(throwable, message)
        } catch (e: NoClassDefFoundError) {
        }
    }
}
