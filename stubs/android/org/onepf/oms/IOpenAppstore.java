/*
 * Answers binder calls for an app-store service: onTransact checks the interface token, runs the
 * matching method and writes its result, booleans as 1 or 0, and an Intent after a 1 or as a lone
 * 0 for null. Unlike a Stub made by the AIDL tool, this one has no static asInterface method and
 * no Proxy, so it serves only the service side.
 */
package org.onepf.oms;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for OpenIAB's app-store binder interface (org.onepf:openiab is not served here), in the
 * form its AIDL file gives: the interface and a Stub that a store service extends and returns from
 * onBind. Calls from other processes are unmarshalled in onTransact in the method order of the
 * interface.
 */
public interface IOpenAppstore extends IInterface {

    String getAppstoreName() throws RemoteException;

    boolean isPackageInstaller(String packageName) throws RemoteException;

    boolean isBillingAvailable(String packageName) throws RemoteException;

    int getPackageVersion(String packageName) throws RemoteException;

    Intent getBillingServiceIntent() throws RemoteException;

    Intent getProductPageIntent(String packageName) throws RemoteException;

    Intent getRateItPageIntent(String packageName) throws RemoteException;

    Intent getSameDeveloperPageIntent(String packageName) throws RemoteException;

    boolean areOutsideLinksAllowed() throws RemoteException;

    abstract class Stub extends Binder implements IOpenAppstore {

        private static final String DESCRIPTOR = "org.onepf.oms.IOpenAppstore";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 8) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    String name = getAppstoreName();
                    reply.writeNoException();
                    reply.writeString(name);
                    return true;
                case 1:
                    boolean installer = isPackageInstaller(data.readString());
                    reply.writeNoException();
                    reply.writeInt(installer ? 1 : 0);
                    return true;
                case 2:
                    boolean billing = isBillingAvailable(data.readString());
                    reply.writeNoException();
                    reply.writeInt(billing ? 1 : 0);
                    return true;
                case 3:
                    int version = getPackageVersion(data.readString());
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                case 4:
                    writeIntent(reply, getBillingServiceIntent());
                    return true;
                case 5:
                    writeIntent(reply, getProductPageIntent(data.readString()));
                    return true;
                case 6:
                    writeIntent(reply, getRateItPageIntent(data.readString()));
                    return true;
                case 7:
                    writeIntent(reply, getSameDeveloperPageIntent(data.readString()));
                    return true;
                default:
                    boolean allowed = areOutsideLinksAllowed();
                    reply.writeNoException();
                    reply.writeInt(allowed ? 1 : 0);
                    return true;
            }
        }

        private static void writeIntent(Parcel reply, Intent intent) {
            reply.writeNoException();
            if (intent != null) {
                reply.writeInt(1);
                intent.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }
    }
}
