/*
 * Closes itself as soon as it is created; a later activity result is only logged, and finish is
 * repeated only when not already finishing.
 */
package jp.norvemex.mobileid.updater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.norvemex.mobileid.logging.Logger;

public class ConfigurationActivity extends Activity
{
    private Logger logger = Logger.forClass(ConfigurationActivity.class);

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        logger.info( "onActivityResult(): requestCode = " + requestCode + " resultCode =" + resultCode );

        // Skips a second finish request when onCreate has already started finishing.
        if( !this.isFinishing() )
        {
            finish();
        }
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        logger.info( "onCreate()" );
        // Finishes at once without setting any content view.
        finish();
    }
}
