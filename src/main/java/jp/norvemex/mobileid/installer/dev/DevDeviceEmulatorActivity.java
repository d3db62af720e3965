/*
 * Developer screen that sets the configured emulation values beside the real device values.
 * initView reads the registration and provisioning settings from ConfigItems into three text
 * views. It then reads carrier and color system properties by reflection, plus Build fields and
 * telephony ids, into two more. The lifecycle overrides only log and delegate to the superclass.
 */
package jp.norvemex.mobileid.installer.dev;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.lang.reflect.Method;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * The Device Emulator 
 */
public class DevDeviceEmulatorActivity extends Activity {
	private static Logger log = Logger.forClass(DevDeviceEmulatorActivity.class) ;

    TextView txEmulateOther;

    TextView txEmulateReg;

    TextView txEmuProvision;
    
    TextView txOriginalReg;
    
    TextView txOriginalProv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;

		initView();
	} // onCreate

	private void initView() {
		setContentView(R.layout.activity_dev_device_emulator);
		
		//intercept EMULATE OTHERS > NONCHARGETARGET, MO, CARRIER, DOWN
		txEmulateOther = (TextView) findViewById(R.id.txEmulateOther);
		// Each value is appended, so the text follows whatever the layout already placed in the
		// view.
		String nonChargeHostName = ConfigItems.getValue( "nonChargeHostName" );
		txEmulateOther.append("Config [nonChargeHostName] = " + nonChargeHostName);
		
		//intercept REGISTER
		txEmulateReg = (TextView) findViewById(R.id.txEmulateReg);
		String emul_carrier = ConfigItems.getValue( "deviceCarrier" );
		String emul_color = ConfigItems.getValue( "deviceColor" );
		String emul_model = ConfigItems.getValue( "deviceModel" );
		String emul_manufacturer = ConfigItems.getValue( "deviceManufacturer" );
		String emul_os = ConfigItems.getValue( "deviceOs" );
		String emul_version_code = ConfigItems.getValue( "deviceIdVersionCode" );
		String emul_version = ConfigItems.getValue( "deviceVersion" );
		txEmulateReg.append("Config [deviceCarrier] = " + emul_carrier);
		txEmulateReg.append("\nConfig [deviceColor] = " + emul_color);
		txEmulateReg.append("\nConfig [deviceModel] = " + emul_model);
		txEmulateReg.append("\nConfig [deviceManufacturer] = " + emul_manufacturer);
		txEmulateReg.append("\nConfig [deviceOs] = " + emul_os);
		txEmulateReg.append("\nConfig [deviceIdVersionCode] = " + emul_version_code);
		txEmulateReg.append("\nConfig [deviceVersion] = " + emul_version);
		
		//intercept PROVISION
		txEmuProvision = (TextView) findViewById(R.id.txEmuProvision);
		String emul_subscriber_id = ConfigItems.getValue( "MEID" );
		String emul_phone_number = ConfigItems.getValue( "MDN" );
		String emul_sim_card = ConfigItems.getValue( "deviceHasSimCard" );
		// The provisioning block repeats the carrier and color values read for registration.
		txEmuProvision.append("Config [deviceCarrier] = " + emul_carrier);
		txEmuProvision.append("\nConfig [deviceColor] = " + emul_color);
		txEmuProvision.append("\nConfig [MEID] = " + emul_subscriber_id);
		txEmuProvision.append("\nConfig [MDN] = " + emul_phone_number);
		txEmuProvision.append("\nConfig [deviceHasSimCard] = " + emul_sim_card);
		

		//REFLECTIONS!!!
			try { 
	            txOriginalReg  = (TextView)findViewById(R.id.txOriginalReg);
	    		// SystemProperties is a hidden platform class, so it is reached through
	    		// reflection; its get takes a key and a default.
	    		Class c = Class.forName("android.os.SystemProperties");
	            Method get = c.getMethod("get", String.class, String.class);

	            // The empty default is returned when the property is unset.
	            String ro_carrier_id  = (String) (get.invoke(null, "ro.home.operator.carrierid", ""));
	            String ro_color_prof  = (String) (get.invoke(null, "ro.device.color.prof", ""));
	          
	            String og_manufacturer = android.os.Build.MANUFACTURER;
	            String og_device = android.os.Build.DEVICE;
	            // SDK_INT is an int; concatenating it with "" turns it into a string.
	            String og_version_code = android.os.Build.VERSION.SDK_INT+""; //!!!IMPORTANT get version code from the API
	            String og_version = android.os.Build.DISPLAY;
	            
	            //intercept REGISTER
	            txOriginalReg  = (TextView)findViewById(R.id.txOriginalReg);
				txOriginalReg.append("[ro.home.operator.carrierid] = " + ro_carrier_id);
				txOriginalReg.append("\n[ro.device.color.prof] = " + ro_color_prof);
				txOriginalReg.append("\nandroid.os.Build.MANUFACTURER = " + og_manufacturer);
				txOriginalReg.append("\nandroid.os.Build.DEVICE = " + og_device);
				txOriginalReg.append("\nandroid.os.Build.VERSION.SDK_INT = " + og_version_code);
				txOriginalReg.append("\nandroid.os.Build.DISPLAY = " + og_version);
				
	            //intercept PROVISION
				txOriginalProv = (TextView) findViewById(R.id.txOriginalProv);
	            // Uses the application context from Util rather than this activity.
	            TelephonyManager manager = (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
				// getDeviceId needs the phone-state permission; without it the SecurityException
				// lands in the catch below.
				String og_subscriber_id = manager.getDeviceId();
				String og_phone_number = manager.getLine1Number() ;
				
				txOriginalProv.append("ro.home.operator.carrierid = " + ro_carrier_id);
				txOriginalProv.append("\nro.device.color.prof = " + ro_color_prof);
				txOriginalProv.append("\nsystem MEID = " + og_subscriber_id);
				txOriginalProv.append("\nsystem MDN = " + og_phone_number);
				
	        } catch (Exception ex) { 
	        	// Any failure ends the block: text appended before it stays on screen and the
	        	// remaining views stay unfilled.
	        	log.errorWithThrowable("initView()",ex);
	        }

	} // initView()
	
	
	@Override
	protected void onDestroy() {
		final String methodName = "onDestroy()" ;

		log.debug(methodName) ;

		super.onDestroy() ;
	}

	@Override
	protected void onPause() {
		super.onPause() ;
	}

	@Override
	protected void onResume() {
		final String methodName = "onResume()" ;

		log.debug(methodName) ;

		super.onResume() ;

	}

	@Override
	protected void onStop() {
		super.onStop() ;
	}
}
