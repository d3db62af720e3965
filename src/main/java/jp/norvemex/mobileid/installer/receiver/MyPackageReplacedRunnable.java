package jp.norvemex.mobileid.installer.receiver;

/**
 * Runnable for processing the MY_PACKAGE_REPLACED intent, which is sent to us when this app
 * is replaced.
 */
class MyPackageReplacedRunnable implements Runnable
{
    /**
     * Used for the receiver's logger and version bookkeeping; this runnable runs on the thread
     * started by processMyPackageReplaced.
     */
    private InstallAPKReceiver mReceiver = null;

    public MyPackageReplacedRunnable(InstallAPKReceiver receiver)
    {
        mReceiver = receiver;
    }

    /**
     * Records the previous and current version in the shared preferences.
     */
    @Override
    public void run()
    {
        if(mReceiver.log.isDebugEnabled())
        {
            mReceiver.log.debug("MyPackageReplacedReceiver.run()");
        }

        mReceiver.updateVersionPreferences();
    }

}
