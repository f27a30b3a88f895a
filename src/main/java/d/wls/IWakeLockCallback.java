/*
 * Defines the Binder callback through which a wake lock service sends a state code and Message
 * objects to the clients registered with it. A client subclasses CallbackStub, whose onTransact
 * reads each incoming parcel and calls onMessage or onStateChanged. asInterface hands back the
 * stub itself when the binder lives in the same process, and otherwise wraps the binder in
 * CallbackProxy. The proxy writes the interface token and the arguments into a parcel and sends it
 * one-way. Both sides must agree on the transaction codes and on the order in which fields are
 * written and read.
 */
package d.wls;

import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the clients registered with the wake lock service: it pushes its state code
 * (-2 = a task is running, -1 = idle) and its messages to them.
 */
public interface IWakeLockCallback extends android.os.IInterface {
    /**
     * Client side of the Binder interface: clients implement the methods, and onTransact unpacks
     * each incoming call.
     */
    public abstract static class CallbackStub extends android.os.Binder implements IWakeLockCallback {
        public CallbackStub() {
            // attachInterface makes queryLocalInterface on this binder return the stub, which is
            // how asInterface skips the proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder into an IWakeLockCallback, with a proxy for a binder of another process.
         */
        public static IWakeLockCallback asInterface(final IBinder obj) {
            if (obj == null)
                return null;
            // This is non-null only for a binder whose owner attached this descriptor in the
            // calling process.
            final android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWakeLockCallback)
                return (IWakeLockCallback) iin;
            return new CallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
                // Answering the framework's descriptor query with DESCRIPTOR lets a caller check
                // which interface the binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onMessage:
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // SecurityException when it names another interface.
                    data.enforceInterface(DESCRIPTOR);
                    // An int flag comes before the Message: 1 means a parcelled Message follows, 0
                    // means null, matching CallbackProxy.onMessage.
                    this.onMessage(data.readInt() != 0 ? Message.CREATOR.createFromParcel(data) : null);
                    return true;

                case TRANSACTION_onStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStateChanged(data.readInt());
                    return true;

                default:
                    // Codes this interface does not define are left to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Service side: one-way calls, so a slow client never blocks the service.
         */
        private static class CallbackProxy implements IWakeLockCallback {
            private final IBinder remote;

            CallbackProxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onMessage(final Message message) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else
                        data.writeInt(0);
                    // With FLAG_ONEWAY, transact returns once the call is queued, so no reply
                    // parcel is passed and nothing the client throws comes back here.
                    remote.transact(TRANSACTION_onMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(final int state) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    remote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * onTransact and the proxy both use these values, so a binder built from another copy of
         * this interface must number its calls the same way.
         */
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * Written as the token of every call and checked by enforceInterface, so both sides must use
     * the same string.
     */
    public static final String DESCRIPTOR = "d.wls.IWakeLockCallback";

    public void onMessage(Message message) throws RemoteException;

    /**
     * @param state -2 while a task of the service is running, -1 when it is idle.
     */
    public void onStateChanged(int state) throws RemoteException;
}
