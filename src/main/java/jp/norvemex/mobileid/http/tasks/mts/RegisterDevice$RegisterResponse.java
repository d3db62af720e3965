package jp.norvemex.mobileid.http.tasks.mts;

/**
 * Gson maps the register reply onto this class, with device holding the context id.
 */
class RegisterDevice$RegisterResponse
{

    final RegisterDevice registerDevice;
    RegisterDevice$RegisterResponse$Device device;

    private RegisterDevice$RegisterResponse(RegisterDevice registerdevice)
    {
        registerDevice = registerdevice;
    }
}
