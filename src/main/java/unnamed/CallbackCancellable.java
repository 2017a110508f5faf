package unnamed;

/**
 *  Handles cancellation.
 *
 *  Removes the callback from the dispatcher and this handle from the callback.
 */

public final class CallbackCancellable implements CancelHandle {

    public final androidx.activity.OnBackPressedDispatcher dispatcher;
    public final DispatcherCallback callback;

    public CallbackCancellable(androidx.activity.OnBackPressedDispatcher dispatcher, DispatcherCallback callback) {

        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    /**
     * Both links are removed, so the dispatcher stops using the callback and the callback drops
     * this handle.
     */
    @Override
    public final void cancel() {

        dispatcher.onBackPressedCallbacks.remove(callback);

        callback.cancellables.remove(this);
    }
}
