/*
 * Holds one slot per exception kind inside each response object, so unlike the static
 * ExceptionStore every owner keeps its own failures. A failure enters either through
 * routeException, which picks the slot by runtime type, or through a typed setter. It is read back
 * through the grouped has* checks and getErrorMessage. Some kinds count in more than one group. A
 * CommunicationException makes both hasConnectionError and hasAuthenticationError true. An
 * AccessDeniedException makes both hasNetworkError and hasAuthenticationError true. Throwable is
 * Serializable, so every slot can be serialized along with its owner.
 */
package com.mobile.biosign.error;

import java.io.IOException;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Estado de error tipado.
 *
 * Mantiene excepciones concretas y helpers de clasificacion.
 */
public class ErrorState implements Serializable {
    /**
     * Each slot is null until its setter or routeException fills it; a non-null slot is what the
     * has* checks treat as an error.
     */
    private ConnectException connectError = null;
    private SocketException socketError = null;
    private ClosedChannelException closedChannelError = null;

    private UnknownHostException unknownHostError = null;
    private SoapFault soapError = null;
    private IOException ioError = null;
    private XmlPullParserException xmlParseError = null;

    private Exception genericError = null;

    /**
     * This field has no explicit initializer, but reference fields default to null and the
     * constructor's reset nulls it anyway.
     */
    private AuthenticationException authenticationError;
    private ServerErrorException serverError = null;
    private SessionExpiredException sessionError = null;
    private AccessDeniedException accessError = null;
    private ValidationException validationError = null;
    private CommunicationException communicationError = null;
    private DocumentListException documentListError = null;
    private GetDocumentsException documentsError = null;
    private DraftSendException draftSendError = null;

    /**
     * reset leaves every slot null, so a new instance reports hasAnyError as false.
     */
    public ErrorState() {
        reset();
    }

    /**
     * Clears all seventeen slots, returning the instance to its freshly constructed state.
     */
    public void reset() {
        connectError = null;
        socketError = null;
        closedChannelError = null;

        unknownHostError = null;
        soapError = null;
        ioError = null;
        xmlParseError = null;
        genericError = null;

        authenticationError = null;
        serverError = null;
        sessionError = null;
        accessError = null;
        validationError = null;
        communicationError = null;
        documentListError = null;
        documentsError = null;
        draftSendError = null;
    }

    public ConnectException getConnectError() {
        return connectError;
    }

    /**
     * Every setter here follows one rule: null stores a fresh exception of the slot's type. So
     * setX(null) marks the error as present without a message, which is how the response parsers
     * flag status codes.
     */
    public void setDocumentsError(final GetDocumentsException exception) {
        if(exception != null) {
            documentsError = exception;
        } else {
            documentsError = new GetDocumentsException();
        }
    }
    public void setDraftSendError(final DraftSendException exception) {
        if(exception != null) {
            draftSendError = exception;
        } else {
            draftSendError = new DraftSendException();
        }
    }
    public void setDocumentListError(final DocumentListException exception) {
        if(exception != null) {
            documentListError = exception;
        } else {
            documentListError = new DocumentListException();
        }
    }
    public void setCommunicationError(final CommunicationException exception) {
        if(exception != null) {
            communicationError = exception;
        } else {
            communicationError = new CommunicationException();
        }
    }
    public void setValidationError(final ValidationException exception) {
        if(exception != null) {
            validationError = exception;
        } else {
            validationError = new ValidationException();
        }
    }
    public void setAccessError(final AccessDeniedException exception) {
        if(exception != null) {
            accessError = exception;
        } else {
            accessError = new AccessDeniedException();
        }
    }
    public void setSessionError(final SessionExpiredException exception) {
        if(exception != null) {
            sessionError = exception;
        } else {
            sessionError = new SessionExpiredException();
        }
    }
    public void setAuthenticationError(final AuthenticationException exception) {
        if(exception != null) {
            authenticationError = exception;
        } else {
            authenticationError = new AuthenticationException();
        }
    }
    public void setServerError(final ServerErrorException exception) {
        if(exception != null) {
            serverError = exception;
        } else {
            serverError = new ServerErrorException();
        }
    }
    public void setIOError(final IOException exception) {
        if(exception != null) {
            ioError = exception;
        } else {
            ioError = new IOException();
        }
    }
    public void setGenericError(final Exception exception) {
        if(exception != null) {
            genericError = exception;
        } else {
            genericError = new Exception();
        }
    }
    public void setConnectError(final ConnectException exception) {
        if(exception != null) {
            connectError = exception;
        } else {
            connectError = new ConnectException();
        }
    }
    public void setSocketError(final SocketException exception) {
        if(exception != null) {
            socketError = exception;
        } else {
            socketError = new SocketException();
        }
    }
    public void setUnknownHostError(final UnknownHostException exception) {
        if(exception != null) {
            unknownHostError = exception;
        } else {
            unknownHostError = new UnknownHostException();
        }
    }
    public void setClosedChannelError(final ClosedChannelException exception) {
        if(exception != null) {
            closedChannelError = exception;
        } else {
            closedChannelError = new ClosedChannelException();
        }
    }
    public void setSoapError(final SoapFault exception) {
        if(exception != null) {
            soapError = exception;
        } else {
            soapError = new SoapFault();
        }
    }
    public void setXmlParseError(final XmlPullParserException exception) {
        if(exception != null) {
            xmlParseError = exception;
        } else {
            xmlParseError = new XmlPullParserException("");
        }
    }
    public SocketException getSocketError() { return socketError; }

    /**
     * The tests run from most to least specific: ConnectException before SocketException, and the
     * JDK network exceptions before IOException, because each of them is an IOException subtype.
     * Null matches no instanceof, so routeException(null) leaves every slot unchanged.
     */
    public void routeException(final Exception exception) {
        if(exception instanceof ConnectException) {
            this.setConnectError((ConnectException) exception);
        } else if(exception instanceof SocketException) {
            this.setSocketError((SocketException) exception);
        } else if(exception instanceof ClosedChannelException) {
            this.setClosedChannelError((ClosedChannelException) exception);
        } else if(exception instanceof UnknownHostException) {
            this.setUnknownHostError((UnknownHostException) exception);
        } else if(exception instanceof SoapFault) {
            this.setSoapError((SoapFault) exception);
        } else if(exception instanceof IOException) {
            this.setIOError((IOException) exception);
        } else if(exception instanceof XmlPullParserException) {
            this.setXmlParseError((XmlPullParserException) exception);
        } else if(exception instanceof AuthenticationException) {
            this.setAuthenticationError((AuthenticationException) exception);
        } else if(exception instanceof ServerErrorException) {
            this.setServerError((ServerErrorException) exception);
        } else if(exception instanceof SessionExpiredException) {
            this.setSessionError((SessionExpiredException) exception);
        } else if(exception instanceof AccessDeniedException) {
            this.setAccessError((AccessDeniedException) exception);
        } else if(exception instanceof ValidationException) {
            this.setValidationError((ValidationException) exception);
        } else if(exception instanceof CommunicationException) {
            this.setCommunicationError((CommunicationException) exception);
        } else if(exception instanceof DocumentListException) {
            this.setDocumentListError((DocumentListException) exception);
        } else if(exception instanceof GetDocumentsException) {
            this.setDocumentsError((GetDocumentsException) exception);
        } else if(exception instanceof DraftSendException) {
            this.setDraftSendError((DraftSendException) exception);
        } else if(exception instanceof Exception) {
            // Every non-null argument is an Exception, so this branch catches kinds without a
            // slot, such as MessageException or any RuntimeException.
            this.setGenericError(exception);
        }

    }

    public ClosedChannelException getClosedChannelError() {
        return closedChannelError;
    }

    /**
     * Obtiene el error de host desconocido.
     *
     * @return error de host desconocido o null.
     */
    public UnknownHostException getUnknownHostError() {
        return unknownHostError;
    }

    /**
     * Obtiene SoapFault asociado al error.
     *
     * @return SoapFault o null.
     */
    public SoapFault getSoapError() {
        return soapError;
    }

    /**
     * Obtiene IOException asociado al error.
     *
     * @return IOException o null.
     */
    public IOException getIOError() {
        return ioError;
    }

    /**
     * Obtiene error de parseo XML.
     *
     * @return XmlPullParserException o null.
     */
    public XmlPullParserException getXmlParseError() {
        return xmlParseError;
    }

    /**
     * Obtiene un error generico.
     *
     * @return Exception o null.
     */
    public Exception getGenericError() {
        return genericError;
    }

    /**
     * Obtiene un error de autenticacion.
     *
     * @return AuthenticationException o null.
     */
    public AuthenticationException getAuthenticationError() {
        return authenticationError;
    }
    /**
     * Obtiene un error de servidor.
     *
     * @return ServerErrorException o null.
     */
    public ServerErrorException getServerError() { return serverError; }
    /**
     * These getters return the wider type Exception, so callers that need the concrete type must
     * cast.
     */
    public Exception getSessionError() { return sessionError; }
    public Exception getAccessError() { return accessError; }
    public Exception getCommunicationError() { return communicationError; }
    public Exception getDocumentListError() { return documentListError; }
    public Exception getDocumentsError() { return documentsError; }
    public Exception getDraftSendError() { return draftSendError; }

    /**
     * ConnectException, SocketException and ClosedChannelException are IOExceptions, but
     * routeException puts them in their own slots. They therefore show up in hasConnectionError,
     * not here.
     */
    public boolean hasNetworkError() {
        return getUnknownHostError() != null ||
                getIOError() != null ||
                getSessionError() != null ||
                getAccessError() != null;
    }
    public boolean hasConnectionError() {
        return getConnectError() != null ||
                getSocketError() != null ||
                getClosedChannelError() != null ||
                getCommunicationError() != null;
    }
    public boolean hasGenericError() {
        return getGenericError() != null;
    }
    public boolean hasParseError() {
        return getSoapError() != null ||
                getXmlParseError() != null;
    }

    /**
     * Access errors count here and in hasNetworkError. A caller that tests network errors first,
     * as DraftSendResponse.describeError does, answers with the network branch for them.
     */
    public boolean hasAuthenticationError() {
        return getAuthenticationError() != null ||
                getCommunicationError() != null ||
                getAccessError() != null;
    }
    public boolean hasServerError() {
        return getServerError() != null;
    }

    /**
     * Both document slots report through this one check, so a caller cannot tell them apart from
     * it.
     */
    public boolean hasDocumentsError() {
        return getDocumentsError() != null ||
                getDocumentListError() != null;
    }

    public boolean hasDraftError() {
        return getDraftSendError() != null;
    }

    /**
     * validationError has no check of its own, so it is read here directly.
     */
    public boolean hasAnyError() {
        return validationError != null ||
                hasConnectionError() ||
                hasNetworkError() ||
                hasParseError() ||
                hasGenericError() ||
                hasAuthenticationError() ||
                hasDocumentsError() ||
                hasDraftError() ||
                hasServerError();
    }
    /**
     * Picks one message by priority: generic, then authentication, then server. The generic branch
     * is taken whenever that slot is set, even if its message is null. For example, after
     * setGenericError(null) and setAuthenticationError(new AuthenticationException("denied")), the
     * result is "" rather than "denied".
     */
    public String getErrorMessage() {
        String message = "";
        if(genericError != null) {
            message = genericError.getMessage();
        } else if(authenticationError != null && authenticationError.getMessage() != null) {
            message = authenticationError.getMessage();
        } else if(serverError != null && serverError.getMessage() != null) {
            message = serverError.getMessage();
        }

        // Covers a chosen exception whose getMessage is null, so the method never returns null.
        if(message == null) message = "";

        return message;
    }
}
