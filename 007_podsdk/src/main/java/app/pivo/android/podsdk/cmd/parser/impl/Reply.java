/*
 * Generic accessor for a reply's parsed payload, typed by T.
 */
package app.pivo.android.podsdk.cmd.parser.impl;

public interface Reply<T> {
    T getData();
}
