/*
 * Adapts an IntConsumer to a MutableLiveData by posting each int with postValue, which may be
 * called from any thread.
 */
package com.calravel.pra.rivers;

import androidx.lifecycle.MutableLiveData;

import com.annimon.stream.function.IntConsumer;

public final class PostValueConsumer implements IntConsumer {
    public final MutableLiveData liveData;

    public PostValueConsumer(MutableLiveData liveData) {
        this.liveData = liveData;
    }

    @Override
    public final void accept(int value) { liveData.postValue(value); }
}
