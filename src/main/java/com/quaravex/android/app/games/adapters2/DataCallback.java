/*
 * Hands one value of type Data to a listener through a single accept call.
 */
package com.quaravex.android.app.games.adapters2;

public interface DataCallback<Data> {

    void accept(Data data);
}
