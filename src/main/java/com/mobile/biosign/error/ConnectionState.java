/*
 * Adds four static slots of its own to the static error slots of ExceptionStore and groups all of
 * them into yes/no checks. Callers record a failure in one of two ways: reportError picks the
 * inherited slot by exception type, and the explicit setters fill a named slot. Callers later ask
 * hasAnyFailure or one of the narrower has* checks. clearAllErrors empties both this class's slots
 * and the inherited ones. Everything is static, so every caller in the process shares one set of
 * slots, and each setter overwrites the previous value; only the latest exception of each kind
 * survives.
 */
package com.mobile.biosign.error;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionState extends ExceptionStore {
    /**
     * These fields are public static, so code can also assign them directly without going through
     * the setters' null substitution.
     */
    public static Exception notFoundError;
    public static Exception notAcceptableError;
    public static Exception unauthorizedError;

    public static Exception badRequestError;

    /**
     * A null argument stores a fresh Exception instead, so the slot still becomes non-null and the
     * has* checks report it; passing null flags the condition without any detail.
     */
    public static void setBadRequestError(final Exception exception) {
        if(exception != null) {
            badRequestError = exception;
        } else {
            badRequestError = new Exception();
        }
    }
    /**
     * Uses the same null substitution as setBadRequestError.
     */
    public static void setUnauthorizedError(final Exception exception) {
        if(exception != null) {
            unauthorizedError = exception;
        } else {
            unauthorizedError = new Exception();
        }
    }
    public static void setNotAcceptableError(final Exception exception) {
        if(exception != null) {
            notAcceptableError = exception;
        } else {
            notAcceptableError = new Exception();
        }
    }
    public static void setNotFoundError(final Exception exception) {
        if(exception != null) {
            notFoundError = exception;
        } else {
            notFoundError = new Exception();
        }
    }
    public static Exception getBadRequestError() {
        return badRequestError;
    }
    public static Exception getNotAcceptableError() {
        return notAcceptableError;
    }
    public static Exception getNotFoundError() {
        return notFoundError;
    }

    /**
     * Bad request also feeds hasConnectionError, and not acceptable also feeds hasNetworkFailure,
     * so one such failure makes two checks true.
     */
    public static boolean hasGlobalError() {
        return getAuthenticationError() != null ||
                ConnectionState.badRequestError != null ||
                ConnectionState.notAcceptableError != null;
    }
    /**
     * Mixes inherited unknown-host and IO slots with this class's not-found and not-acceptable
     * slots.
     */
    public static boolean hasNetworkFailure() {
        return getUnknownHostError() != null ||
                getIOError() != null ||
                getNotFoundError() != null ||
                getNotAcceptableError() != null;
    }
    /**
     * A ConnectException is also a SocketException, but reportError stores it only in the connect
     * slot, so exactly one of these two getters sees it.
     */
    public static boolean hasConnectionError() {
        return getConnectError() != null ||
                getSocketError() != null ||
                getClosedChannelError() != null ||
                ConnectionState.getBadRequestError() != null;
    }
    public static boolean hasGenericError() {
        return getGenericError() != null;
    }
    /**
     * Evaluation stops at the first true check; because some slots feed two checks, the order
     * changes which check answers, not the result.
     */
    public static boolean hasAnyFailure() {
        return hasConnectionError() ||
                hasNetworkFailure() ||
                hasParseError() ||
                hasGenericError() ||
                hasGlobalError();
    }
    public static boolean hasParseError() {
        return ExceptionStore.getSoapError() != null ||
                ExceptionStore.getXmlParseError() != null;
    }
    /**
     * Stores the exception in the inherited slot for its type, testing subtypes before their
     * supertypes in the same order as ErrorState.routeException. Kinds with no slot here go to
     * the generic slot; null records nothing.
     */
    public static void reportError(final Exception exception) {
        // In the JDK, ConnectException extends SocketException, and SocketException,
        // UnknownHostException and ClosedChannelException are all IOExceptions. The IOException
        // branch has to stay after them, or it would capture them all.
        if(exception instanceof ConnectException) {
            setConnectError((ConnectException) exception);
        } else if(exception instanceof SocketException) {
            setSocketError((SocketException) exception);
        } else if(exception instanceof ClosedChannelException) {
            setClosedChannelError((ClosedChannelException) exception);
        } else if(exception instanceof UnknownHostException) {
            setUnknownHostError((UnknownHostException) exception);
        } else if(exception instanceof SoapFault) {
            setSoapError((SoapFault) exception);
        } else if(exception instanceof IOException) {
            setIOError((IOException) exception);
        } else if(exception instanceof XmlPullParserException) {
            setXmlParseError((XmlPullParserException) exception);
        } else if(exception instanceof AuthenticationException) {
            setAuthenticationError((AuthenticationException) exception);
        } else if(exception != null) {
            // For example, a SessionExpiredException lands here and becomes visible only through
            // hasGenericError and hasAnyFailure.
            setGenericError(exception);
        }
    }
    /**
     * Same as reportError.
     */
    public static void recordError(final Exception exception) {
        reportError(exception);
    }
    /**
     * reset clears the nine inherited slots first, and then this class's four are nulled, so every
     * has* check here returns false afterwards.
     */
    public static void clearAllErrors() {
        ExceptionStore.reset();
        notFoundError = null;
        notAcceptableError = null;
        unauthorizedError = null;
        badRequestError = null;
    }

}
