/*
 * Holds numeric HTTP status codes as named int constants. The prefix of each name matches the
 * status class given by the first digit: INFO is 1xx, SUCCESS 2xx, REDIR 3xx, CLIENT 4xx and
 * SERVER 5xx. Other types in this package use them, for example Audit's default result code of 500
 * and the 400 in the error template. Only the codes listed here are defined.
 */
package ch.ktn.edir.rest.interfaces;

public class HtmlCodes {
    /**
     * Zero lies outside every HTTP status class, so it can mark a code that has not been set yet
     * without clashing with a real status.
     */
    final public static int INIT_0_NOT_SET=0;

    final public static int INFO_100_CONTINUE=100;
    final public static int INFO_101_SWITCHING_PROTOCOLS=101;
    /**
     * 102, 207, 422 to 424 and 507 are WebDAV extension codes rather than core HTTP ones.
     */
    final public static int INFO_102_PROCESSING=102;

    final public static int SUCCESS_200_OK=200;
    final public static int SUCCESS_201_CREATED=201;
    final public static int SUCCESS_202_ACCEPTED=202;
    final public static int SUCCESS_203_NON_AUTHORITATIVE_INFORMATION=203;
    final public static int SUCCESS_204_NO_CONTENT=204;
    final public static int SUCCESS_205_RESET_CONTENT=205;
    final public static int SUCCESS_206_PARTIAL_CONTENT=206;
    final public static int SUCCESS_207_MULTI_STATUS=207;

    final public static int REDIR_300_MULTIPLE_CHOICES=300;
    final public static int REDIR_301_MOVED_PERMANENTLY=301;
    final public static int REDIR_302_MOVED_TEMPORARILY=302;
    final public static int REDIR_303_SEE_OTHER=303;
    final public static int REDIR_304_NOT_MODIFIED=304;
    final public static int REDIR_305_USE_PROXY=305;
    final public static int REDIR_307_TEMPORARY_REDIRECT=307;

    final public static int CLIENT_400_BAD_REQUEST=400;
    final public static int CLIENT_401_UNAUTHORIZED=401;
    final public static int CLIENT_402_PAYMENT_REQUIRED=402;
    final public static int CLIENT_403_FORBIDDEN=403;
    final public static int CLIENT_404_NOT_FOUND=404;
    final public static int CLIENT_405_METHOD_NOT_ALLOWED=405;
    final public static int CLIENT_406_NOT_ACCEPTABLE=406;
    final public static int CLIENT_407_PROXY_AUTHENTICATION_REQUIRED=407;
    final public static int CLIENT_408_REQUEST_TIMEOUT=408;
    final public static int CLIENT_409_CONFLICT=409;
    final public static int CLIENT_410_GONE=410;
    final public static int CLIENT_411_LENGTH_REQUIRED=411;
    final public static int CLIENT_412_PRECONDITION_FAILED=412;
    final public static int CLIENT_413_REQUEST_TOO_LONG=413;
    final public static int CLIENT_414_REQUEST_URI_TOO_LONG=414;
    final public static int CLIENT_415_UNSUPPORTED_MEDIA_TYPE=415;
    final public static int CLIENT_416_REQUESTED_RANGE_NOT_SATISFIABLE=416;
    final public static int CLIENT_417_EXPECTATION_FAILED=417;
    /**
     * 419 and 420 follow the same naming pattern but are outside the core HTTP status list.
     */
    final public static int CLIENT_419_INSUFFICIENT_SPACE_ON_RESOURCE=419;
    final public static int CLIENT_420_METHOD_FAILURE=420;
    final public static int CLIENT_422_UNPROCESSABLE_ENTITY=422;
    final public static int CLIENT_423_LOCKED=423;
    final public static int CLIENT_424_FAILED_DEPENDENCY=424;


    /**
     * Audit uses this code as its initial result code.
     */
    final public static int SERVER_500_INTERNAL_SERVER_ERROR=500;
    final public static int SERVER_501_NOT_IMPLEMENTED=501;
    final public static int SERVER_502_BAD_GATEWAY=502;
    final public static int SERVER_503_SERVICE_UNAVAILABLE=503;
    final public static int SERVER_504_GATEWAY_TIMEOUT=504;
    final public static int SERVER_505_HTTP_VERSION_NOT_SUPPORTED=505;
    final public static int SERVER_507_INSUFFICIENT_STORAGE=507;
}
