package dssl.client.network.handlers;

import dssl.client.network.Response;

import io.reactivex.CompletableEmitter;

import java.util.concurrent.CancellationException;

/**
 * Ends a Completable with the request: complete completes it, failed signals the error.
 */
public class CompletableHandler extends JsonResponseHandler {

    private final CompletableEmitter emitter;

    public CompletableHandler(CompletableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public void complete(Response response) {
        // Once completed, the emitter ignores the tryOnError calls that later failed or reset may
        // make.
        emitter.onComplete();
    }

    @Override
    public void failed(Response response) {
        // A failure without a recorded error still ends the Completable, here with a generic
        // exception.
        emitter.tryOnError(response.error_result != null ? response.error_result : new Exception("Request failed."));
    }

    /**
     * A run that ends with neither (ignored or cancelled) still ends the Completable, so a
     * blocking wait on it returns.
     */
    @Override
    public void reset(Response response) {
        // After complete or failed this does nothing, because the emitter has already ended.
        emitter.tryOnError(new CancellationException("Request finished without a result."));
    }
}
