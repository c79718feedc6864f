package dssl.client.network.handlers;

import dssl.client.network.Response;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Reports a cloud reply {"success": 1} to processSuccess and anything else, errors included, to
 * processFailure. The target is held weakly and nothing is reported once it is gone.
 */
public abstract class SimpleSuccessHandler<T> extends JsonResponseHandler {

    private final WeakReference<T> weakTarget;

    public SimpleSuccessHandler(T target) {
        weakTarget = new WeakReference<>(target);
    }

    @Override
    public void process(Response response) {
        try {
            // A missing or non-JSON body lands in the catch, and the resulting error turns the run
            // into a failure.
            JSONObject json = new JSONObject(response.received_string);
            // An absent success field counts as 0, which is a failure. The error code text may be
            // empty when that field is absent.
            if (json.optInt(Response.ATTRIBUTE_SUCCESS, 0) != Response.SUCCESS_VALUE)
                response.error_result = new Exception(json.optString(Response.ATTRIBUTE_ERROR_CODE));
        } catch (Exception e) {
            response.error_result = e;
        }
    }

    @Override
    public void complete(Response response) {
        T target = weakTarget.get();
        // Once the target has been collected, success is not reported at all.
        if (target != null)
            processSuccess(target);
    }

    @Override
    public void failed(Response response) {
        T target = weakTarget.get();
        if (target != null)
            processFailure(target);
    }

    protected abstract void processSuccess(T target);

    protected abstract void processFailure(T target);
}
