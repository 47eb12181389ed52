/*
 * Android Service, both bound and started, that owns the API, storage and session providers and a
 * list of endpoint observers. startService binds with auto-create; on connection the local binder
 * hands back the service, which is stored statically and then initialized. The call overloads wrap
 * each request and queue it on ApiProvider; before initialization they do nothing. The endpoint
 * overload also sends each result to every observer subscribed to that endpoint.
 */
package com.zentetix.miacore.api;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.content.Observer;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.api.providers.ApiProvider;
import com.zentetix.miacore.api.providers.SessionProvider;
import com.zentetix.miacore.api.providers.StorageProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.InstallationUtils;

import java.util.ArrayList;
import java.util.List;

public class MIAApiService extends Service {
    /**
     * Set in onServiceConnected and cleared on disconnect. Null means the service is not yet
     * connected or the connection was lost.
     */
    private static MIAApiService instance;

    private ApiProvider api;
    private StorageProvider storage;
    private SessionProvider session;
    private List<Observer> observers;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is not recreated unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a local binder that hands out this object directly, which works only for clients
        // in the same process.
        return new MIAApiService.MIAApiServiceBinder();
    }

    public static void startService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, MIAApiService.class);
            // BIND_AUTO_CREATE creates the service when needed. BIND_ADJUST_WITH_ACTIVITY lets a
            // visible binding activity raise the service process's importance.
            context.bindService(
                    serviceIntent,
                    new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName componentName, IBinder b) {
                            // Any other binder type is ignored, and instance stays unset.
                            if (b instanceof MIAApiServiceBinder) {
                                MIAApiServiceBinder service = (MIAApiServiceBinder) b;
                                instance = service.getService();
                                // Providers and the observer list are created only here, after the
                                // connection arrives.
                                instance.initialize();
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName componentName) {
                            instance = null;
                        }
                    },
                    Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY
            );
            // Starting it as well keeps the service running independently of the binding until it
            // is stopped.
            context.startService(serviceIntent);
        }
        catch(Exception ex) {
            // Binding or start failures are printed and swallowed, which leaves getService()
            // returning null.
            ex.printStackTrace();
        }
    }

    public static MIAApiService getService() {
        return MIAApiService.instance;
    }

    private void initialize() {
        this.api = new ApiProvider(this);
        this.storage = new StorageProvider(this);
        this.session = new SessionProvider(this);
        this.observers = new ArrayList<>();

        Logger.onChannel(Channel.DEBUG, "# service MIAApiService initialized : " + InstallationUtils.getSessionId());
    }

    public void call(Request request) {
        // Before initialize, api is null and the request is dropped with no callback.
        if(this.api != null) {
            this.api.enqueue(request);
        }
    }

    public void call(Method method, String encoding, String url, Object headers, Object fields, Object params, Response response) {
        if(this.api != null) {
            // The wrapper allows a null response by checking it before each callback.
            this.api.enqueue(new Request(method.getValue(), encoding, url, null, headers, fields, params, new Response() {
                @Override
                public void onSuccess(Object values) {
                    if(response != null) response.onSuccess(values);
                }

                @Override
                public void onError(Object error) {
                    if(response != null) response.onError(error);
                }
            }));
        }
    }

    public void call(Method method, Endpoint endpoint, Object headers, Object fields, Object params, Response response) {
        if(this.api != null) {
            // The URL comes from ApiProvider's route for the endpoint.
            this.api.enqueue(new Request(method.getValue(), this.api.getRoute(endpoint), headers, fields, params, new Response() {
                @Override
                public void onSuccess(Object values) {
                    if(response != null) response.onSuccess(values);

                    // Observers are read when the result arrives, so an observer subscribed after
                    // the request was queued still receives it. For example, with two observers on
                    // endpoint E and one on F, a success on E calls the caller's response and then
                    // both E observers in subscription order.
                    for(Observer observer : observers) {
                        // Endpoints are compared with ==, that is, by identity.
                        if(observer != null && observer.getEndpoint() == endpoint) {
                            if(observer.getResponse() != null) {
                                observer.getResponse().onSuccess(values);
                            }
                        }
                    }
                }

                @Override
                public void onError(Object error) {
                    if(response != null) response.onError(error);

                    for(Observer observer : observers) {
                        if(observer != null && observer.getEndpoint() == endpoint) {
                            if(observer.getResponse() != null) {
                                observer.getResponse().onError(error);
                            }
                        }
                    }
                }
            }));
        }
    }

    /**
     * Needs initialize to have run, because observers is created there. Duplicates are not
     * checked, so subscribing twice delivers every result twice.
     */
    public void subscribe(Endpoint endpoint, Response response) {
        this.observers.add(new Observer(endpoint, response));
    }

    /**
     * This getter and the next two return null until initialize has run.
     */
    public ApiProvider getApiProvider() {
        return this.api;
    }

    public StorageProvider getStorageProvider() {
        return this.storage;
    }

    public SessionProvider getSessionProvider() {
        return this.session;
    }

    /**
     * An inner class, not static, so getService can return the enclosing service.
     */
    private class MIAApiServiceBinder extends Binder {
        public MIAApiService getService() {
            return MIAApiService.this;
        }
    }
}
