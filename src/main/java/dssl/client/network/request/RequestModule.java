/*
 * Dagger module that supplies one shared RequestExecutor, scoped as a singleton.
 */
package dssl.client.network.request;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class RequestModule {

    @Provides
    @Singleton
    public RequestExecutor provideRequestExecutor() {
        return new RequestExecutor();
    }
}
