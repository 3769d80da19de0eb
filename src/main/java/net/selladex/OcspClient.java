package net.selladex;

/**
 * This class contains a single method used to send an OCSP request.
 */
public class OcspClient
{
   /**
    * This method sends an OCSP request to an OCSP responder.
    *
    *@param url             The URL of the OCSP responder
    *@param request         The array holding the OCSP request
    *@param requestOffset   The offset of the request in the array
    *@param requestLength   The length of the request
    *@param response        Receives the response data
    *@param responseLength  Receives the response length
    *
    *@return Returns 0 on success, otherwise a negative error code.
    */
   public static int postOcspRequest(String url,
                                     byte[] request,
                                     int requestOffset,
                                     int requestLength,
                                     byte[][] response,
                                     int[] responseLength)
    {
      java.net.URL ocspUrl;
      java.net.URLConnection conn;
      boolean isHttp = false;
      String userAgent;
      java.io.OutputStream os = null;
      java.io.InputStream  is = null;
      int result = 0;
      byte[] data = null;
      int dataLength = 0;
      int len = 0;
      
      //data.
      if(url == null || request == null || response == null || responseLength == null) {
    return(-1);
      }
      if(requestLength <= 0) {
    return(-2);
      }
    try {
    ocspUrl = new java.net.URL(url);
    } catch (java.net.MalformedURLException e) {
         return(-9600);
    }
    try {
    conn = ocspUrl.openConnection();
    } catch (java.io.IOException e) {
         return(-9606);
    }
    //Check for Http.
    if (!(conn instanceof java.net.HttpURLConnection)) {
       isHttp = false;
    } else {
       isHttp = true;
    }
    userAgent = "01.25/Example Client";
    if(isHttp) {
       ((java.net.HttpURLConnection)conn).setInstanceFollowRedirects(false);
    }
    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setRequestProperty ("Content-Type", "application/ocsp-request");
    conn.setRequestProperty("Accept", "application/ocsp-response");
    conn.setUseCaches(false);
    conn.setRequestProperty ("User-Agent", userAgent);
    conn.setRequestProperty ("Cache-Control", "no-cache");
    conn.setRequestProperty ("Pragma", "no-cache");
    if(isHttp) {
       try {
         java.net.HttpURLConnection http_conn = (java.net.HttpURLConnection)conn;
         http_conn.setRequestMethod("POST");
       } catch (java.net.ProtocolException e) {
            return(-9625);
      }
      }
      try {
      os = conn.getOutputStream();
      } catch (java.io.IOException e) {
         return(-9619);
      }
      try {
      os.write(request, requestOffset, requestLength);
      } catch (java.io.IOException e) {
         return(-9627);
      }
      try {
    is = conn.getInputStream();
    } catch (java.io.IOException e) {
       if(isHttp) {
          java.net.HttpURLConnection http_conn = (java.net.HttpURLConnection)conn;
          try {
             http_conn.getResponseCode();
             http_conn.getResponseMessage(); //dummy read
             http_conn.disconnect();
             return(-9630);
          } catch (java.io.IOException ex) {
             http_conn.disconnect();
             return(-9631);
          }
       }
       try {
          os.close();
       }
       catch (Throwable t) {
       }
       return(-9631);
    }
    //by this point we should have a 200.
    if(!"application/ocsp-response".equalsIgnoreCase(conn.getContentType())) {
          result = -9632;
    } else {
       len = conn.getContentLength();
       if(len < 0) {
             result = -9633;
       } else if(len == 0) {
             result = -9633;
       } else {
          //read the response data.
          data = new byte[len];
          if(data != null) {
                int dataOffset;
                int remaining;
                dataOffset = 0;
                remaining = len;
                do {
                   try {
                         int c = is.read(data, dataOffset, remaining);
                         if(c < 0)
                      break;
                         dataOffset += c;
                         dataLength += c;
                         remaining -= c;
                   } catch (java.io.IOException e) {
                         result = -9634;
                         break;
                   }
                }while(remaining>0);
                //at this point, we have some set of data no matter what.
          } else {
                result = -3;
          }
       }
    }
    if(isHttp) {
       java.net.HttpURLConnection http_conn = (java.net.HttpURLConnection)conn;
       http_conn.disconnect();
    }
    try {
            os.close();
    } catch (Throwable t) {
    }
    try {
      is.close();
    } catch (Throwable t) {
    }
    if(result != 0)
       return(result);
         if(dataLength < len)
            len = dataLength;
         response[0] = data;
         responseLength[0] = len;
         return(0);
   }
}
