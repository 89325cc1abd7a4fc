/*
 * Gives each error a numeric status code, a message string and an HTTP status, and offers a
 * reverse lookup from status code to constant. The static block fills the lookup table once, in
 * declaration order. CommandResponse uses the code as its status, and code 13, UNHANDLED_ERROR,
 * serves as its generic failure.
 */
package com.torlelin.image.agent.appium.backend.errors;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCode {
    ELEMENT_NOT_INTERACTABLE(60, "element not interactable", 400),
    INVALID_ARGUMENT(61, "invalid argument", 400),
    NO_SUCH_COOKIE(62, "no such cookie", 404),
    UNABLE_TO_CAPTURE_SCREEN(63, "unable to capture screen", 500),
    /**
     * Two constants share code 405. Because the static block stores them in declaration order, the
     * later one, METHOD_NOT_ALLOWED_2, is what fromCode(405) returns.
     */
    METHOD_NOT_ALLOWED_1(405, "unknown method", 405),
    METHOD_NOT_ALLOWED_2(405, "unsupported operation", 500),
    ASYNC_SCRIPT_TIMEOUT(28, "script timeout", 408),
    ELEMENT_NOT_SELECTABLE(15, "element not selectable", 400),
    ELEMENT_NOT_VISIBLE(11, "element not visible", 400),
    IME_ENGINE_ACTIVATION_FAILED(31, "unsupported operation", 500),
    IME_NOT_AVAILABLE(30, "unsupported operation", 500),
    INVALID_COOKIE_DOMAIN(24, "invalid cookie domain", 400),
    INVALID_ELEMENT_COORDINATES(29, "invalid element coordinates", 400),
    INVALID_ELEMENT_STATE(12, "invalid element state", 400),
    INVALID_SELECTOR_ERROR(32, "invalid selector", 400),
    /**
     * Several constants share a message such as "invalid selector" but have distinct codes, so
     * fromCode still tells them apart.
     */
    INVALID_XPATH_SELECTOR(51, "invalid selector", 400),
    INVALID_XPATH_SELECTOR_RETURN_TYPER(52, "invalid selector", 400),
    JAVASCRIPT_ERROR(17, "javascript error", 500),
    MOVE_TARGET_OUT_OF_BOUNDS(34, "move target out of bounds", 500),
    NO_ALERT_PRESENT(27, "no such alert", 400),
    NO_SUCH_ELEMENT(7, "no such element", 404),
    NO_SUCH_FRAME(8, "no such frame", 400),
    NO_SUCH_SESSION(6, "invalid session id", 404),
    NO_SUCH_WINDOW(23, "no such window", 400),
    SESSION_NOT_CREATED(33, "session not created", 500),
    STALE_ELEMENT_REFERENCE(10, "stale element reference", 400),
    TIMEOUT(21, "timeout", 408),
    XPATH_LOOKUP_ERROR(19, "invalid selector", 400),
    UNABLE_TO_SET_COOKIE(25, "unable to set cookie", 500),
    UNEXPECTED_ALERT_PRESENT(26, "unexpected alert open", 500),
    UNHANDLED_ERROR(13, "unknown error", 500),
    UNKNOWN_COMMAND(9, "unknown command", 404),
    NO_SUCH_CONTEXT(35, "No such context found", 404),
    UNIMPLEMENTED_COMMAND(501, "Not Implemented", 501);

    public final int code;
    public final String message;
    public final int httpStatus;

    private static final Map<Integer, ErrorCode> map = new HashMap<Integer, ErrorCode>();

    static {
        for (ErrorCode errorCode : ErrorCode.values()) {
            map.put(errorCode.code, errorCode);
        }
    }

    ErrorCode(int code, String message, int httpStatus) {
        this.code = code;
        this.message = message;
        this.httpStatus = httpStatus;
    }

    /**
     * Returns null for a code no constant uses, such as 0, since the map has no entry for it.
     */
    public static ErrorCode fromCode(int code) {
        return map.get(code);
    }
}
