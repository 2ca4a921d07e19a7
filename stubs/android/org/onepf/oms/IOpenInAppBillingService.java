/*
 * Answers binder calls for an in-app billing service: onTransact checks the interface token, reads
 * the arguments in declared order and writes an int result, or a Bundle after a 1, with a lone 0
 * for null. Unlike a Stub made by the AIDL tool, this one has no static asInterface method and no
 * Proxy, so it serves only the service side.
 */
package org.onepf.oms;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for OpenIAB's in-app billing (v3) binder interface (org.onepf:openiab is not served
 * here), in the form its AIDL file gives: the interface and a Stub that a billing service extends
 * and returns from onBind. Calls from other processes are unmarshalled in onTransact in the method
 * order of the interface.
 */
public interface IOpenInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IOpenInAppBillingService {

        private static final String DESCRIPTOR = "org.onepf.oms.IOpenInAppBillingService";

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
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 4) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: {
                    int result = isBillingSupported(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 1: {
                    int apiVersion = data.readInt();
                    String packageName = data.readString();
                    String type = data.readString();
                    Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    writeBundle(reply, getSkuDetails(apiVersion, packageName, type, skus));
                    return true;
                }
                case 2:
                    writeBundle(reply, getBuyIntent(data.readInt(), data.readString(), data.readString(),
                            data.readString(), data.readString()));
                    return true;
                case 3:
                    writeBundle(reply, getPurchases(data.readInt(), data.readString(), data.readString(),
                            data.readString()));
                    return true;
                default: {
                    int result = consumePurchase(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
        }

        private static void writeBundle(Parcel reply, Bundle bundle) {
            reply.writeNoException();
            if (bundle != null) {
                reply.writeInt(1);
                bundle.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }
    }
}
