package dssl.client.network.handlers;

import dssl.client.network.Response;

/**
 * Work run in the background: by a request it is added to, or called directly with no response.
 */
public abstract class ShadowResponseHandler extends BaseResponseHandler {

    /**
     * Redeclared abstract so that every subclass must supply process. A direct call passes no
     * response.
     */
    @Override
    public abstract void process(Response response);

}
