/*
 * Keeps the most recent exception of each network, SOAP, XML-parse, authentication and generic
 * kind in static fields. All callers in the process therefore share one set of slots, and each
 * setter overwrites the previous value. ConnectionState inherits these slots, adds its own, and
 * chooses the slot by exception type in reportError. Seven slots are package-private and
 * genericError is public, so other code can read or assign them directly. authenticationError is
 * private and is reached only through its setter and getter.
 */
package com.mobile.biosign.error;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Almacen estatico de ultimas excepciones de red (KSOAP / IO / Auth).
 */
public class ExceptionStore {
    /**
     * A null slot means no error of that kind; ConnectionState's has* checks read these slots
     * through the getters.
     */
    static ConnectException connectError;
    static SocketException socketError;
    static ClosedChannelException closedChannelError;

    static UnknownHostException unknownHostError;
    static SoapFault soapError;
    static IOException ioError;
    static XmlPullParserException xmlParseError;

    /**
     * This slot is public, so any class can assign it directly and skip the null substitution done
     * by setGenericError.
     */
    public static Exception genericError;

    private static AuthenticationException authenticationError;

    static ArrayList<Exception> exceptionList = new ArrayList<>();

    public static ClosedChannelException getClosedChannelError() {
        return closedChannelError;
    }

    /**
     * Null stores a fresh instance, so the slot turns non-null and ConnectionState.hasGlobalError
     * reports it even without detail; the other setters here follow the same rule.
     */
    public static void setAuthenticationError(final AuthenticationException exception) {
        if(exception != null) {
            authenticationError = exception;
        } else {
            authenticationError = new AuthenticationException();
        }
    }
    public static void setIOError(final IOException exception) {
        if(exception != null) {
            ioError = exception;
        } else {
            ioError = new IOException();
        }
    }
    public static void setGenericError(final Exception exception) {
        if(exception != null) {
            genericError = exception;
        } else {
            genericError = new Exception();
        }
    }
    public static void setConnectError(final ConnectException exception) {
        if(exception != null) {
            connectError = exception;
        } else {
            connectError = new ConnectException();
        }
    }
    public static void setSocketError(final SocketException exception) {
        if(exception != null) {
            socketError = exception;
        } else {
            socketError = new SocketException();
        }
    }
    public static void setUnknownHostError(final UnknownHostException exception) {
        if(exception != null) {
            unknownHostError = exception;
        } else {
            unknownHostError = new UnknownHostException();
        }
    }
    public static void setClosedChannelError(final ClosedChannelException exception) {
        if(exception != null) {
            closedChannelError = exception;
        } else {
            closedChannelError = new ClosedChannelException();
        }
    }
    public static void setSoapError(final SoapFault exception) {
        if(exception != null) {
            soapError = exception;
        } else {
            soapError = new SoapFault();
        }
    }
    public static void setXmlParseError(final XmlPullParserException exception) {
        if(exception != null) {
            xmlParseError = exception;
        } else {
            xmlParseError = new XmlPullParserException("");
        }
    }
    public static ConnectException getConnectError() {
        return connectError;
    }
    public static IOException getIOError() {
        return ioError;
    }
    public static SoapFault getSoapError() {
        return soapError;
    }
    public static SocketException getSocketError() { return socketError; }
    public static Exception getGenericError() { return genericError; }
    public static UnknownHostException getUnknownHostError() {
        return unknownHostError;
    }
    public static AuthenticationException getAuthenticationError() {
        return authenticationError;
    }
    public static XmlPullParserException getXmlParseError() {
        return xmlParseError;
    }


    /**
     * Clears the nine exception slots; ConnectionState.clearAllErrors calls this before clearing
     * its own four slots.
     */
    public static void reset() {
        connectError = null;
        socketError = null;
        closedChannelError = null;

        unknownHostError = null;
        soapError = null;
        ioError = null;
        xmlParseError = null;
        genericError = null;

        authenticationError = null;
    }

}
