/*
 * Sends one SOAP 1.1 request with ksoap2 and turns the reply into a JSONObject. The reply is
 * expected to be a single primitive holding JSON text. The method returns null when the reply is
 * null, when it is not a primitive, when it is not valid JSON, or when the call fails. Because it
 * does blocking network I/O, it must run off the main thread. On the main thread Android throws,
 * the catch swallows the error and null comes back.
 */
package javaclasses;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapParser {
	
	public JSONObject makeSoapRequest(String url, SoapObject request, String SOAP_ACTION)
    {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // Makes ksoap2 encode the request in the form .NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request); 

        JSONObject JsonObjectResultRequestSOAP=null;
        SoapPrimitive resultsRequestSOAP =null;
        
        try
        {   

            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);  
            androidHttpTransport.call(SOAP_ACTION, envelope); 
            // A complex reply fails this cast, and the catch then turns it into a null result.
            resultsRequestSOAP = (SoapPrimitive)envelope.getResponse();  
            if(resultsRequestSOAP!=null)
            {
            	JsonObjectResultRequestSOAP=new JSONObject(resultsRequestSOAP.toString());
            }
        }
        catch (Exception e)
        { 
        	
        }
        
        // Null here covers every failure, so callers must check it before use.
        return JsonObjectResultRequestSOAP;

    }

}
