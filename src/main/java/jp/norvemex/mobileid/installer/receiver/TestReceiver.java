/*
 * Starts TestService with an action chosen by the sender. Both the secret and TEST_ACTION string
 * extras must be present, and the secret must match the constant ignoring case. Every other case
 * is only logged, and work profile users get no handling.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.installer.service.TestService;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Broadcast Receiver for testing from other applications.
 */
public class TestReceiver extends BroadcastReceiver {
    /**
     * Action that senders are meant to use; onReceive does not check the incoming action.
     */
    public static final String INTENT_RUN_TEST = "jp.norvemex.mobileid.installer.receiver.TestReceiver.RUN_TEST";

    public static final String EXTRA_TEST_ACTION = "TEST_ACTION";
    private static final String EXTRA_NAME_SECRET = "secret";
    private static final String EXTRA_VALUE_SECRET = "<TEST_SECRET>";

    private Logger log = Logger.forClass(TestReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Util.isWorkProfileUser(context)) {

            log.debug("onReceive(): Received: " + intent.getAction());

            // Both extras are required; a missing one leads to the last warning branch.
            String secretWord = intent.getStringExtra(EXTRA_NAME_SECRET);
            String testAction = intent.getStringExtra(EXTRA_TEST_ACTION);

            if (secretWord != null && testAction != null) {

                if (secretWord.equalsIgnoreCase(EXTRA_VALUE_SECRET)) {

                    log.info("onReceive(): Starting test service");

                    Intent newIntent = new Intent(context, TestService.class);
                    // The sender's TEST_ACTION value becomes the service intent's action, and
                    // TestService chooses what to run from it.
                    newIntent.setAction(testAction);

                    context.startService(newIntent);

                } else {

                    log.warn("onReceive(): Wrong secret value");
                }
            } else {

                log.warn("onReceive(): Secret or Test Action extra not found");
            }
        }
    }
}
