// Stand-in for ksoap2's SoapFault, written for this project: the Fault of a SOAP 1.1 answer.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    @Override
    public String getMessage() {
        return faultstring;
    }
}
