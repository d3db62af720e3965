package android.content.pm;

/**
 * Install callback of PackageManager.installPackage,
 * {@code oneway interface IPackageInstallObserver { void packageInstalled(String, int); }}, with the
 * Stub the install observers extend. Android 15's framework does not have it.
 */
public interface IPackageInstallObserver extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements IPackageInstallObserver {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public void packageInstalled(String packageName, int returnCode) throws android.os.RemoteException;
}
