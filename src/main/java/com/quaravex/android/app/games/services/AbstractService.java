package com.quaravex.android.app.games.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quaravex.android.app.games.analytics.AnalyticsTracker;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.application.WalletItemCache;
import com.quaravex.android.app.games.communication.services.CallbackResultReceiver;
import com.quaravex.android.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provide a simple message based pattern with bi-directional communication
 * support between a client and a service a client may unbind multiple messenger
 * instances
 */
abstract public class AbstractService extends Service implements CallbackResultReceiver.ResultListener {

    /**
     * tag string for logging
     */
    private final String tag = getClass().getSimpleName();
    /**
     * target we have to send messages to
     */
    protected final ArrayList<Messenger> messengers = new ArrayList<>();
    /**
     * handle incoming messages from the clients and the CallbackResultReceiver
     */
    protected ServiceHandler handler = new ServiceHandler(this);
    /**
     * target we give to the client to send messages
     */
    protected final Messenger messenger = new Messenger(handler);
    /**
     * enable some recovery, could be encapsulated
     */
    private int lastWhat;
    private Bundle lastData;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    public void bindMessenger(Messenger messenger) {
        this.messengers.add(messenger);
        Logger.verbose("Bind messenger: " + messenger.toString());
    }

    public void unbindMessenger(Messenger messenger) {
        this.messengers.remove(messenger);
        Logger.verbose("Unbind messenger: " + messenger.toString());
    }

    /**
     * send message to the service with use of CallbackResultReceiver for
     * two-way communication
     *
     * @see CallbackResultReceiver
     */
    public void sendWithResultReceiver(Intent intent) {
        CallbackResultReceiver receiver = new CallbackResultReceiver(handler, this);
        intent.putExtra("RESULT_RECEIVER", receiver);
        startService(intent);
    }

    /**
     * send message with payload to all target
     *
     * @param data optional parameters that can be null
     */
    public void sendMessage(int what, Bundle data) {
        lastWhat = what;
        lastData = data;
        Iterator<Messenger> iterator = messengers.iterator();
        while (iterator.hasNext()) {
            Messenger next = iterator.next();
            try {
                Message msg = Message.obtain();
                msg.what = what;
                msg.replyTo = messenger;
                if (data != null) {
                    msg.setData(data);
                }
                next.send(msg);
                Logger.info("%1$s sends what = %2$d", tag, msg.what);
            } catch (RemoteException e) {
                iterator.remove();
                Logger.error(e, "AbstractService.sendMessage");
            }
        }
    }

    /**
     * handle incoming Messages
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 3: // resend the last message
                resendLast();
                break;
            case 4: // forget the last message
                clearLast();
                break;
            default:
        }
    }

    private void resendLast() {
        if (lastWhat != 0)
            sendMessage(lastWhat, lastData);
    }

    private void clearLast() {
        lastWhat = 0;
        lastData = null;
    }

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    public WalletItemCache getAppComponent() {
        return getMyApplication().getWalletCache();
    }

    public AnalyticsTracker getAppDataStore() {
        return getMyApplication().getAutoLoginHelper();
    }

    /**
     * incoming handler
     */
    private static class ServiceHandler extends Handler {

        private final WeakReference<AbstractService> serviceWeakReference;

        ServiceHandler(AbstractService service) {
            this.serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AbstractService service = serviceWeakReference.get();
            if (service != null) {
                service.dispatchMessage(msg);
            }
        }
    }

}
