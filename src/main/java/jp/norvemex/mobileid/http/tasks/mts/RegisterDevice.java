package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.ContextIdStore;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

import org.json.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Obtains a device context id from the non-charging host. All callers who need one while a
 * registration is running share that single request.
 */
public class RegisterDevice {

    static Logger log = Logger.forClass(RegisterDevice.class);

    /**
     * This task goes to the non-charging endpoint.
     */
    private final String mRegisterUrl = "/oem/v1/device/register";

    /**
     * Manages a queue of callbacks to execute after a register call completion. Normally, we will
     * only have one callback within the queue. However there are times where we made several calls
     * to the register endpoint at the same time before the previous calls are completed.
     */
    private final BlockingQueue<RequestCallbacks> mPendingTasks = new LinkedBlockingQueue<>();

    /**
     * An instance of this task that is already running. When there is a running
     * instance of this task, any consequent calls to this task will put the callbacks into the
     * {@link #mPendingTasks} without actually making a new call to the endpoint.
     */
    private static volatile RegisterDevice sRunningInstance;

    /**
     * Config key whose value is the fallback color when the device color property is unset.
     */
    private static final String CONFIG_ITEM_COLOR_DEFAULT_KEY = "defaultXColor";

    Context context;

    /**
     * Server error code that marks a rejected registration. It is mapped to a fixed HttpError
     * before callers see it.
     */
    private static final String REJECT_REGISTRATION_ERROR_CODE = "5018";

    private RegisterDevice(Context context) {
        this.context = context;
    }

    /**
     * Runs once per registration. It turns the reply into a context id or an error, then notifies
     * every queued callback with that result.
     */
    final void callOnCompleted(String value, int statusCode, ErrorDetail errorDetail) {

        String contextId = null;

        // On error, a detail whose errorCode equals REJECT_REGISTRATION_ERROR_CODE is replaced by
        // a fixed HttpError. Any parse failure keeps the original detail.
        if (errorDetail != null){
            JSONObject details;
            try {
                details = new JSONObject(errorDetail.getDetail());

                String errorCode = details.getString("errorCode");

                if (errorCode.equals(REJECT_REGISTRATION_ERROR_CODE)){
                    errorDetail = new ErrorDetail(new HttpError(HttpError.REASON_FLAG_A, HttpError.REASON_FLAG_J));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            // The id is both passed on and saved, so later assertContextId calls skip
            // registration. If parsing fails, callbacks get a null id and a null error.
            try {
                Gson gson = new Gson();
                RegisterDevice.RegisterResponse response = gson.fromJson(value, RegisterDevice.RegisterResponse.class);

                contextId = response.device.deviceContextId;
                log.debug("ContextId: " + contextId);

                ContextIdStore.saveContextId(context, response.device.deviceContextId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clearing the running instance lets the next call start a fresh registration.
        synchronized (RegisterDevice.class) {
            sRunningInstance = null;
        }

        // Every waiting caller receives the same id, status and error.
        for (final RequestCallbacks callback : mPendingTasks) {
            callback.onComplete(contextId, statusCode, errorDetail);
        }

        // All queued callbacks have been called, so the queue can be cleared.
        mPendingTasks.clear();
    }

    /**
     * Calls back at once with the stored id when one exists, passing the same status value the
     * success path uses. Otherwise the device is registered first.
     */
    public static void assertContextId(Context context, RequestCallbacks requestCallbacks) {

        String contextId = ContextIdStore.getContextId(context);

        if (contextId != null) {
            requestCallbacks.onComplete(contextId, HttpManager.requestTimeout, null);
        } else {
            registerDevice(context, requestCallbacks);
        }
    }

    /**
     * This method manages the calls to the register endpoint. After code execution reaches this
     * point, the calls will break out into the following scenarios.
     * <ul>
     * <li>There is no previous register call to the endpoint or the previous call has completed
     * (success or error) - A new register call will be made to the endpoint.</li>
     * <li>There is already a previous register call to the endpoint - The passed in
     * {@link RequestCallbacks} object will be placed into a pending queue managed by this class. It
     * will be called when the previous call completes.</li>
     * </ul>
     */
    static void registerDevice(Context context, RequestCallbacks requestCallbacks) {

        try {
            // Every queue access and start happens under the lock. The inner checks keep two
            // threads from both starting one, and keep a callback from joining a finished run.
            if (sRunningInstance == null) {
                synchronized (RegisterDevice.class) {
                    if (sRunningInstance == null) {
                        sRunningInstance = new RegisterDevice(context);
                        // The callback is queued before call() so that it is already waiting when
                        // callOnCompleted runs.
                        sRunningInstance.mPendingTasks.put(requestCallbacks);
                        sRunningInstance.call();
                    } else {
                        sRunningInstance.mPendingTasks.put(requestCallbacks);
                    }
                }
            } else {
                synchronized (RegisterDevice.class) {
                    if (sRunningInstance == null) {
                        registerDevice(context, requestCallbacks);
                    } else {
                        sRunningInstance.mPendingTasks.put(requestCallbacks);
                    }
                }
            }
        } catch (InterruptedException e) {
            log.errorWithThrowable("", e);
        } catch (Exception e) {
            log.errorWithThrowable("", e);
        }
    }

    /**
     * Sends the register request. The reply goes to RegisterDevice.ResponseListener, which calls
     * callOnCompleted.
     */
    public void call() {
        Map<String, String> headers = null;
        try {
            headers = getHeaderRegister();
        } catch (Throwable e) {
            // Already logged in getHeaderRegister(); the request is sent without headers.
        }

        final String baseFolder = HttpUtils.getBaseFolder(context);
        final String url = ConfigItemsHubble.getValue("nonChargeHostName") + baseFolder + mRegisterUrl;
        final RegisterDevice.ResponseListener registerResponseListener = new RegisterDevice.ResponseListener(
                this);
        final ApiRequest request = new ApiRequest(1, url, registerResponseListener, registerResponseListener);
        request.setHeaders(headers);

        log.info("call(): making request to non-charging URL.");

        HttpManager.getInstance(context).addRequest(request);
    }

    /**
     * Each device value is taken from config first. When it is null, the value falls back to a
     * system property, a Build field, the package info or TelephonyManager.
     */
    private Map<String, String> getHeaderRegister() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Map<String, String> headers = null;
        headers = HttpUtils.getRequestHeaders(context);

        // The register request is sent without the x-context-id header.
        headers.remove("x-context-id");

        TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection. If
            // the lookup fails, the exception is rethrown after logging.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);

            String carrier = ConfigItemsHubble.getValue("deviceCarrier");
            String color = ConfigItemsHubble.getValue("deviceColor");
            String manufacturer = ConfigItemsHubble.getValue("deviceManufacturer");
            String model = ConfigItemsHubble.getValue("deviceModel");
            String mdn = ConfigItemsHubble.getValue("MDN");
            String meid = ConfigItemsHubble.getValue("MEID");
            String osVersion = ConfigItemsHubble.getValue("deviceOsVersion");
            String x_client_version = ConfigItemsHubble.getValue("deviceIdVersionCode");
            String firmware_version = ConfigItemsHubble.getValue("deviceVersion");

            if (carrier == null) {
                // Falls back to an empty string when the property is unset.
                carrier = (String) get.invoke(null, "ro.home.operator.carrierid", "");
            }
            headers.put("x-carrier", carrier);

            if (color == null) {
                // When the property is unset, the configured default color is used.
                color = (String) get.invoke(null, "ro.device.color.prof", ConfigItemsHubble.getValue(CONFIG_ITEM_COLOR_DEFAULT_KEY));
            }
            headers.put("x-color", color);

            if (manufacturer == null) {
                manufacturer = Build.MANUFACTURER;
            }
            headers.put("x-make", manufacturer);

            if (model == null) {
                model = Build.DEVICE;
            }
            headers.put("x-model", model);

            if (osVersion == null) {
                // Sends the API level number, for example "23", not the release name.
                osVersion = String.valueOf(Build.VERSION.SDK_INT);
            }
            headers.put("x-os-version", osVersion);

            // firmware_version defaults to android.os.Build.DISPLAY and is truncated to the
            // configured maximum length.
            if (firmware_version == null) {
                firmware_version = Build.DISPLAY;
            }
            String firmware_max_length_string = ConfigItemsHubble.getValue("maxFirmwareVersionLength");
            // maxFirmwareVersionLength must hold an integer, or parseInt throws and no headers are
            // built. With a limit of 10, "ABC.123.456.789" becomes "ABC.123.45".
            int firmware_max_length = Integer.parseInt(firmware_max_length_string);
            if (firmware_version.length() > firmware_max_length){
                log.warn("firmware_version length > " + firmware_max_length + ";" + " truncating - " + "before value = " + firmware_version + " (length = " + firmware_version.length() + ")");
                firmware_version = firmware_version.substring(0,firmware_max_length);
            }

            headers.put("x-firmware-version", firmware_version);

            // Uses the versionCode of this app's own package. If the package is not found, the
            // header value stays null.
            if (x_client_version == null) {
                try {
                    x_client_version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    log.warnWithThrowable("call()", e);
                }
            }
            headers.put("x-client-version", x_client_version);

            if (log.isDebugEnabled()) {
                log.debug("call(): carrier [" + carrier + "] color [" + color + "] make [" + manufacturer + "] model [" + model + "]");
            }

            // A non-empty configured MEID or MDN takes precedence over the value read from
            // TelephonyManager.
            if (meid != null && meid.length() > 0) {
                headers.put("x-device-id", meid);
            } else {
                headers.put("x-device-id", tm.getDeviceId());
            }
            headers.put("x-function-id", "IID");
            headers.put("x-os", "ANDROID");
            headers.put("x-options-mask", "0");

            if (mdn != null && mdn.length() > 0) {
                headers.put("x-account-id", mdn);
            } else {
                headers.put("x-account-id", tm.getLine1Number());
            }
        } catch (Throwable e) {
            log.warnWithThrowable("getHeaderRegister()", e);
            throw e;
        }
        return headers;
    }

    /**
     * Gson maps the register reply onto this class, with device holding the context id.
     */
    static class RegisterResponse
    {

        final RegisterDevice registerDevice;
        RegisterDevice.RegisterResponse.Device device;

        private RegisterResponse(RegisterDevice registerdevice)
        {
            registerDevice = registerdevice;
        }

        /**
         * Gson fills deviceContextId from the "device" object of the register reply.
         */
        static class Device
        {

            final RegisterDevice.RegisterResponse registerResponse;
            String deviceContextId;

            private Device(RegisterDevice.RegisterResponse response)
            {
                registerResponse = response;
            }
        }
    }

    /**
     * Hands every register outcome to callOnCompleted, which notifies all queued callers and frees the
     * running slot.
     */
    static class ResponseListener
        implements Response.ErrorListener, Response.Listener<String>
    {

        final RegisterDevice device;

        @Override
        public void onErrorResponse(VolleyError requestError)
        {
            RegisterDevice.log.errorWithThrowable((new StringBuilder()).append("error ").append(requestError.toString()).toString(), requestError);
            ErrorDetail errorDetail = HttpUtils.createResponse(requestError);
            NetworkResponse networkResponse = requestError.networkResponse;
            // The HTTP status is passed on when a response arrived. Without one,
            // HttpManager.requestTimeout is passed instead.
            if (networkResponse != null)
            {
                RegisterDevice.log.debug((new StringBuilder()).append("onErrorResponse() error statusCode:").append(networkResponse.statusCode).toString());
                device.callOnCompleted(null, networkResponse.statusCode, errorDetail);
            } else
            {
                device.callOnCompleted(null, HttpManager.requestTimeout, errorDetail);
            }
        }

        @Override
        public void onResponse(String s)
        {
            RegisterDevice.log.debug((new StringBuilder()).append("onResponse() response:").append(s).toString());
            // On success the body is passed with a null error, and callOnCompleted reads the context
            // id from it.
            device.callOnCompleted(s, HttpManager.requestTimeout, null);
        }

        ResponseListener(RegisterDevice registerdevice)
        {
            device = registerdevice;
        }
    }
}
