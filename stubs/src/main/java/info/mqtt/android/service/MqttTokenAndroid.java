/*
 * Stand-in for the info.mqtt.android.service library (not served by the registry): written from
 * this app's callers only.
 */
package info.mqtt.android.service;

import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

/**
 * Token handed to the app for one action of MqttAndroidClient. The outcome is delivered to the
 * action listener on the main thread; a listener set after the action has finished (as
 * MqttConnections does after connect) still gets the outcome.
 */
class MqttTokenAndroid implements IMqttDeliveryToken {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    private IMqttActionListener listener;
    private Object userContext;
    private IMqttToken delegate;
    private MqttMessage message;
    private boolean complete;
    private boolean delivered;
    private MqttException exception;

    MqttTokenAndroid(Object userContext, IMqttActionListener listener) {
        this.userContext = userContext;
        this.listener = listener;
    }

    void setDelegate(IMqttToken delegate) {
        this.delegate = delegate;
    }

    void setMessage(MqttMessage message) {
        this.message = message;
    }

    /**
     * Paho-side listener that records the outcome and passes it on.
     */
    IMqttActionListener completionListener() {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                notifyComplete(null);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable e) {
                notifyComplete(e instanceof MqttException ? (MqttException) e : new MqttException(e));
            }
        };
    }

    void notifyComplete(MqttException e) {
        synchronized (lock) {
            complete = true;
            exception = e;
            lock.notifyAll();
        }
        deliver();
    }

    private void deliver() {
        mainHandler.post(() -> {
            IMqttActionListener l;
            synchronized (lock) {
                if (delivered || listener == null) return;
                delivered = true;
                l = listener;
            }
            if (exception == null)
                l.onSuccess(this);
            else
                l.onFailure(this, exception);
        });
    }

    @Override
    public void waitForCompletion() throws MqttException {
        waitForCompletion(-1);
    }

    @Override
    public void waitForCompletion(long timeout) throws MqttException {
        synchronized (lock) {
            long end = System.currentTimeMillis() + timeout;
            while (!complete) {
                try {
                    if (timeout < 0) {
                        lock.wait();
                    } else {
                        long left = end - System.currentTimeMillis();
                        // When the time runs out, the wait ends without an exception, so an
                        // unfinished token returns normally; the library's token throws a
                        // client-timeout MqttException instead.
                        if (left <= 0) break;
                        lock.wait(left);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait with an MqttException here, whereas the library's
                    // token ignores the interrupt.
                    throw new MqttException(e);
                }
            }
            if (exception != null) throw exception;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public MqttException getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public void setActionCallback(IMqttActionListener listener) {
        boolean done;
        synchronized (lock) {
            this.listener = listener;
            done = complete;
        }
        if (done) deliver();
    }

    @Override
    public IMqttActionListener getActionCallback() {
        return listener;
    }

    @Override
    public IMqttAsyncClient getClient() {
        // Gives the inner Paho client, not the MqttAndroidClient that the library's token returns,
        // and gives null before the action has been handed to Paho.
        return delegate == null ? null : delegate.getClient();
    }

    @Override
    public String[] getTopics() {
        return delegate == null ? null : delegate.getTopics();
    }

    @Override
    public void setUserContext(Object userContext) {
        this.userContext = userContext;
    }

    @Override
    public Object getUserContext() {
        return userContext;
    }

    @Override
    public int getMessageId() {
        return delegate == null ? 0 : delegate.getMessageId();
    }

    @Override
    public int[] getGrantedQos() {
        return delegate == null ? null : delegate.getGrantedQos();
    }

    @Override
    public boolean getSessionPresent() {
        return delegate != null && delegate.getSessionPresent();
    }

    @Override
    public MqttWireMessage getResponse() {
        return delegate == null ? null : delegate.getResponse();
    }

    @Override
    public MqttMessage getMessage() throws MqttException {
        return message;
    }
}
