package com.mobile.biosign.error;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends ExceptionStore to reuse its static slots. All state here is static and shared
 * process-wide.
 */
public class ConnectionState extends ExceptionStore {
    public static Exception primaryError;
    public static Exception secondaryError;
    public static Exception tertiaryError;

    public static Exception lastError;

    /**
     * A null argument stores an empty Exception, so the slot still reads as set. The three setters
     * below follow the same rule.
     */
    public static void setLastError(final Exception exception) {
        if(exception != null) {
            lastError = exception;
        } else {
            lastError = new Exception();
        }
    }
    public static void setTertiaryError(final Exception exception) {
        if(exception != null) {
            tertiaryError = exception;
        } else {
            tertiaryError = new Exception();
        }
    }
    public static void setSecondaryError(final Exception exception) {
        if(exception != null) {
            secondaryError = exception;
        } else {
            secondaryError = new Exception();
        }
    }
    public static void setPrimaryError(final Exception exception) {
        if(exception != null) {
            primaryError = exception;
        } else {
            primaryError = new Exception();
        }
    }
    public static Exception getLastError() {
        return lastError;
    }
    public static Exception getSecondaryError() {
        return secondaryError;
    }
    public static Exception getPrimaryError() {
        return primaryError;
    }

    /**
     * Authentication comes from the inherited store; the other two slots come from this class.
     */
    public static boolean hasGlobalError() {
        return getAuthenticationError() != null ||
                ConnectionState.lastError != null ||
                ConnectionState.secondaryError != null;
    }
    /**
     * Mixes inherited unknown-host and IO slots with this class's primary and secondary slots.
     */
    public static boolean hasNetworkFailure() {
        return getUnknownHostError() != null ||
                getIOError() != null ||
                getPrimaryError() != null ||
                getSecondaryError() != null;
    }
    public static boolean hasConnectOrSoapError() {
        return getConnectError() != null ||
                getSocketError() != null ||
                getClosedChannelError() != null ||
                ConnectionState.getLastError() != null;
    }
    /**
     * Reads only the generic slot, not the IO slot.
     */
    public static boolean hasIOError() {
        return getGenericError() != null;
    }
    public static boolean hasAnyFailure() {
        return hasConnectOrSoapError() ||
                hasNetworkFailure() ||
                hasUnknownHostOrParseError() ||
                hasIOError() ||
                hasGlobalError();
    }
    /**
     * Reads only the SOAP and XML parse slots. The unknown-host slot is checked in
     * hasNetworkFailure.
     */
    public static boolean hasUnknownHostOrParseError() {
        return ExceptionStore.getSoapError() != null ||
                ExceptionStore.getXmlParseError() != null;
    }
    /**
     * Stores the exception in the inherited slot for its type, testing subtypes before their
     * supertypes in the same order as ErrorState.routeException. Kinds with no slot here go to
     * the generic slot; null records nothing.
     */
    public static void reportError(final Exception exception) {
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
     * Clears the inherited slots through ExceptionStore.reset, then this class's own four.
     */
    public static void clearAllErrors() {
        ExceptionStore.reset();
        primaryError = null;
        secondaryError = null;
        tertiaryError = null;
        lastError = null;
    }

}
