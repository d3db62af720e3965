package jp.norvemex.mobileid.http.tasks.mts;

/**
 * Gson fills deviceContextId from the "device" object of the register reply.
 */
class RegisterDevice$RegisterResponse$Device
{

    final RegisterDevice$RegisterResponse registerResponse;
    String deviceContextId;

    private RegisterDevice$RegisterResponse$Device(RegisterDevice$RegisterResponse response)
    {
        registerResponse = response;
    }
}
