/*
 * Defines a Binder interface for a wake lock service, split into a server half and a client half
 * that must agree on the wire format. On the service side, WakeLockStub.onTransact decodes each
 * incoming transaction by its code, checks the interface token, reads the arguments and calls the
 * matching abstract method. It then writes a no-exception header followed by the result. On the
 * client side, WakeLockProxy writes the token and arguments into a Parcel, calls transact with the
 * same code and reads the header and result back in the same order. Both halves share DESCRIPTOR
 * and the TRANSACTION_* constants, and proxies fall back to the static sDefaultImpl when the
 * remote reports a code as unhandled.
 */
package d.wls;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * Binder interface of the wake lock service.
 */
public interface IWakeLockService extends android.os.IInterface{
    /**
     * Service implementations extend this class and supply the interface methods; the stub object
     * is itself the Binder handed to clients.
     */
    public abstract static class WakeLockStub extends android.os.Binder implements IWakeLockService{
        /** 
         * Construct the stub at attach it to the interface. 
         */
        public WakeLockStub(){
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // in-process callers of asInterface get this object directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gets the default implementation.
         */
        public static IWakeLockService getDefaultImpl(){
            // Returns the proxies' shared fallback, which stays null unless some caller assigns
            // WakeLockProxy.sDefaultImpl.
            return WakeLockProxy.sDefaultImpl;
        }

        /**
         * Cast an IBinder object into an IWakeLockService interface, 
         * generating a proxy if needed.
         * @return {@link WakeLockProxy WakeLockProxy} 
         *     or null if the parameter is null 
         *     or an existing IWakeLockService if in the same process.
         */
        public static IWakeLockService asInterface(android.os.IBinder obj){
            // A null binder gives a null interface rather than a proxy around nothing.
            if ((obj==null)) {return null;}
            
            // queryLocalInterface returns non-null only for a local Binder attached with the same
            // descriptor; such calls then run as plain Java calls with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IWakeLockService))) {
                return ((IWakeLockService)iin);
            }
            // Any other binder is treated as remote; a new proxy is created on every call, with no
            // caching here.
            return new WakeLockProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder(){
            // The stub is its own binder, so the object passed across processes is this instance.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException{
            // In every call case, arguments are read in exactly the order the proxy wrote them.
            // Each of those cases runs enforceInterface first, which throws if the token the
            // caller wrote does not match DESCRIPTOR.
            String descriptor = DESCRIPTOR;
            switch(code){
                // The interface-descriptor query is answered with the descriptor alone; no token
                // is checked and no method is called.
                case INTERFACE_TRANSACTION:{
                    reply.writeString(descriptor);
                    return true;
                }   
                case TRANSACTION_register:{
                    data.enforceInterface(descriptor);
                    IWakeLockCallback _arg0;
                    // A null binder in the parcel makes asInterface return null, so register can
                    // receive a null callback.
                    _arg0 = IWakeLockCallback.CallbackStub.asInterface(data.readStrongBinder());
                    boolean _result = this.register(_arg0);
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before reading any value.
                    reply.writeNoException();
                    // Booleans travel as an int; the proxy treats any non-zero value as true, so 1
                    // reads as true and 0 as false.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }   
                case TRANSACTION_unregister:{
                    data.enforceInterface(descriptor);
                    IWakeLockCallback _arg0;
                    // Same callback decoding as register, including the null case.
                    _arg0 = IWakeLockCallback.CallbackStub.asInterface(data.readStrongBinder());
                    boolean _result = this.unregister(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }   
                case TRANSACTION_getState:{
                    data.enforceInterface(descriptor);
                    // getState takes no arguments, but the token is still enforced above.
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }   
                case TRANSACTION_getBoolean:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    // The key is read as a String and can be null if the client sent a null key.
                    _arg0 = data.readString();
                    boolean _result = this.getBoolean(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }   
                case TRANSACTION_getFloat:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    float _result = this.getFloat(_arg0);
                    reply.writeNoException();
                    // writeFloat here pairs with readFloat in the proxy; changing either type
                    // alone corrupts the reply.
                    reply.writeFloat(_result);
                    return true;
                }   
                case TRANSACTION_getDouble:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    double _result = this.getDouble(_arg0);
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }   
                case TRANSACTION_getInt:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    int _result = this.getInt(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }   
                case TRANSACTION_getLong:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    long _result = this.getLong(_arg0);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }   
                case TRANSACTION_getCharSequence:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    CharSequence _result = this.getCharSequence(_arg0);
                    reply.writeNoException();
                    // A nullable object needs a presence flag. A null result writes only 0; a
                    // non-null one writes 1 followed by the text, and the proxy reads the flag
                    // first to decide whether to unparcel.
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        // TextUtils.writeToParcel writes the CharSequence in a form that
                        // TextUtils.CHAR_SEQUENCE_CREATOR on the client reads back.
                        TextUtils.writeToParcel(_result, reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else{
                        reply.writeInt(0);
                    }
                    return true;
                }   
                case TRANSACTION_getString:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.getString(_arg0);
                    reply.writeNoException();
                    // writeString accepts null directly, so no presence flag is needed; the
                    // proxy's readString returns the null again.
                    reply.writeString(_result);
                    return true;
                }   
                case TRANSACTION_getBundle:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    Bundle _result = this.getBundle(_arg0);
                    reply.writeNoException();
                    // Bundle uses the same 1/0 presence flag as getCharSequence, read by the proxy
                    // before Bundle.CREATOR.
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else{
                        reply.writeInt(0);
                    }
                    return true;
                }   
                default:{
                    // Codes not listed go to Binder.onTransact, which returns false for codes it
                    // does not handle; the caller's transact then reports false.
                    return super.onTransact(code, data, reply, flags);
                }
            }//switch
        }//method()

        /**
         * The proxy is the client-side implementation; it never runs the service logic and only
         * forwards each call to the remote binder.
         */
        private static class WakeLockProxy implements IWakeLockService{
            private IBinder remote;
            
            WakeLockProxy(android.os.IBinder remote){
                this.remote = remote;
            }//constructor
            
            @Override
            public android.os.IBinder asBinder(){
                // Returning the wrapped remote means that passing this proxy into another Binder
                // call sends the original service binder.
                return remote;
            }

            @Override
            public int getState() throws RemoteException{
                // Parcels come from a shared pool and must be recycled; the finally block does
                // this even when readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call that blocks until the service has written
                    // the reply.
                    boolean _status = remote.transact(TRANSACTION_getState, data, reply, 0);
                    // A false status means the remote did not handle the code. Only then, and only
                    // when a default implementation is set, the call is redirected to it;
                    // otherwise the reply is read as usual.
                    if (!_status && getDefaultImpl()!=null) {
                      return getDefaultImpl().getState();
                    }
                    // readException rethrows an exception the service side recorded in the reply
                    // header before any result is read.
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                
            }//method()
            
            @Override
            public boolean register(IWakeLockCallback callback) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the stub decodes back to a
                    // null callback.
                    data.writeStrongBinder(((callback!=null))?(callback.asBinder()):(null));
                    boolean _status = remote.transact(TRANSACTION_register, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                      return getDefaultImpl().register(callback);
                    }
                    reply.readException();
                    // _result is set only inside try and returned after finally, so both parcels
                    // are recycled before the value leaves the method.
                    _result = (0!=reply.readInt());
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()

            @Override
            public boolean unregister(IWakeLockCallback callback) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(((callback!=null))?(callback.asBinder()):(null));
                    // Same flow as register, differing only in the transaction code and the
                    // fallback method.
                    boolean _status = remote.transact(TRANSACTION_unregister, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                      return getDefaultImpl().unregister(callback);
                    }
                    reply.readException();
                    _result = (0!=reply.readInt());
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()
            
            //...........................................
            //...................Processing data values methods enclosed by class
            @Override
            public boolean getBoolean(String key) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The key follows the token, matching the stub's
                    // enforceInterface-then-readString order.
                    data.writeString(key);
                    boolean _status = remote.transact(TRANSACTION_getBoolean, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                      return getDefaultImpl().getBoolean(key);
                    }
                    reply.readException();
                    _result = (0!=reply.readInt());
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()

            @Override
            public float getFloat(String key) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                float _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    boolean _status = remote.transact(TRANSACTION_getFloat, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                      return getDefaultImpl().getFloat(key);
                    }
                    reply.readException();
                    // readFloat must match the stub's writeFloat for this code.
                    _result = reply.readFloat();
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()

            @Override
            public double getDouble(String key) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                double _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    boolean _status = remote.transact(TRANSACTION_getDouble, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                        return getDefaultImpl().getDouble(key);
                    }
                    reply.readException();
                    // readDouble pairs with writeDouble on the service side.
                    _result = reply.readDouble();
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()

            @Override
            public int getInt(String key) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    boolean _status = remote.transact(TRANSACTION_getInt, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                        return getDefaultImpl().getInt(key);
                    }
                    reply.readException();
                    // readInt pairs with writeInt for the integer getter.
                    _result = reply.readInt();
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()

            @Override
            public long getLong(String key) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    boolean _status = remote.transact(TRANSACTION_getLong, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                        return getDefaultImpl().getLong(key);
                    }
                    reply.readException();
                    // readLong pairs with writeLong for the long getter.
                    _result = reply.readLong();
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()

            @Override
            public CharSequence getCharSequence(String key) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                CharSequence _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    boolean _status = remote.transact(TRANSACTION_getCharSequence, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                        return getDefaultImpl().getCharSequence(key);
                    }
                    reply.readException();
                    // The presence flag decides between unparceling the text and returning null;
                    // for example, a reply holding only 0 after the header yields null.
                    if ((0!=reply.readInt())) {
                        // CHAR_SEQUENCE_CREATOR rebuilds the text written by
                        // TextUtils.writeToParcel on the service side.
                        _result = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(reply);
                    }
                    else{
                        _result = null;
                    }
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()

            @Override
            public String getString(String key) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    boolean _status = remote.transact(TRANSACTION_getString, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                        return getDefaultImpl().getString(key);
                    }
                    reply.readException();
                    // readString can return null, mirroring a null written by the service.
                    _result = reply.readString();
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()

            @Override
            public Bundle getBundle(String key) throws RemoteException{
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                Bundle _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    boolean _status = remote.transact(TRANSACTION_getBundle, data, reply, 0);
                    if (!_status && getDefaultImpl()!=null) {
                        return getDefaultImpl().getBundle(key);
                    }
                    reply.readException();
                    // Same presence-flag protocol as getCharSequence, here rebuilding a Bundle
                    // with Bundle.CREATOR.
                    if ((0!=reply.readInt())) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    }
                    else{
                        _result = null;
                    }
                }finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }//method()
            
            /**
             * A single public static fallback shared by every proxy; while it is null, a false
             * transact status is not redirected.
             */
            public static IWakeLockService sDefaultImpl;
        }//class
        
        
        /**
         * Each method's code is FIRST_CALL_TRANSACTION plus a fixed offset. Client and service
         * must use identical values, or a request is decoded as the wrong method or falls to the
         * default branch.
         */
        static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION+0);
        static final int TRANSACTION_unregister = (android.os.IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_getState = (android.os.IBinder.FIRST_CALL_TRANSACTION+2);

        /**
         * Getter codes continue the sequence with offsets 3 to 10, one per value type.
         */
        static final int TRANSACTION_getBoolean = (android.os.IBinder.FIRST_CALL_TRANSACTION+3);
        static final int TRANSACTION_getFloat = (android.os.IBinder.FIRST_CALL_TRANSACTION+4);
        static final int TRANSACTION_getDouble = (android.os.IBinder.FIRST_CALL_TRANSACTION+5);
        static final int TRANSACTION_getInt = (android.os.IBinder.FIRST_CALL_TRANSACTION+6);
        static final int TRANSACTION_getLong = (android.os.IBinder.FIRST_CALL_TRANSACTION+7);
        static final int TRANSACTION_getCharSequence = (android.os.IBinder.FIRST_CALL_TRANSACTION+8);
        static final int TRANSACTION_getString = (android.os.IBinder.FIRST_CALL_TRANSACTION+9);
        static final int TRANSACTION_getBundle = (android.os.IBinder.FIRST_CALL_TRANSACTION+10);
    }//class
    
    /**
     * Serves both as the interface token checked by enforceInterface and as the key for in-process
     * lookup. Client and service must use the same string.
     */
    public static final String DESCRIPTOR = "d.wls.IWakeLockService";

    /**
     * The boolean result's meaning comes from the implementing stub; the transport only carries it
     * as 1 or 0.
     */
    public boolean register(IWakeLockCallback callback) throws RemoteException;
    public boolean unregister(IWakeLockCallback callback) throws RemoteException;
    /**
     * The state is returned as a raw int decided by the implementation.
     */
    public int getState() throws RemoteException;
    
    //...........................................
    //...................Processing values data methods
    public boolean getBoolean(String key) throws RemoteException;
    /**
     * Each typed getter takes a string key, which may be null, and returns the value the service
     * chooses for it.
     */
    public float getFloat(String key) throws RemoteException;
    public double getDouble(String key) throws RemoteException;
    public int getInt(String key) throws RemoteException;
    public long getLong(String key) throws RemoteException;
    public CharSequence getCharSequence(String key) throws RemoteException;
    public String getString(String key) throws RemoteException;
    public Bundle getBundle(String key) throws RemoteException;
}//interface
