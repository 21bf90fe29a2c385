/*
 * Normalizes a typed address into the base to store and sends JSON requests to it; call appends
 * routes such as "/v1/register" to the base as is, which works because validBase never keeps a
 * trailing slash.
 */
package cn.oblemex.app;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The account and activation-code service. Only an IOException carries a message meant for the
 * user: the service's own, from an error answer. A service that can't be reached, or an answer that
 * can't be read, fails with another exception.
 */
final class Api {
  /** Returns the address to store, scheme and host (and port) alone, or "" when it is not a valid HTTPS address without a path. */
  static String validBase(String input){
    try{ URI uri=new URI(input.trim()); String path=uri.getRawPath();
      if("https".equalsIgnoreCase(uri.getScheme())&&uri.getHost()!=null&&uri.getRawUserInfo()==null&&(path==null||path.isEmpty()||path.equals("/"))&&uri.getRawQuery()==null&&uri.getRawFragment()==null)
        return "https://"+uri.getHost().toLowerCase()+(uri.getPort()<0?"":":"+uri.getPort());
    }catch(Exception ignored){}
    return "";
  }

  /** GET when body is null, else POST of the JSON body; the token, if any, goes as a bearer header. */
  static JSONObject call(String base,String token,String route,JSONObject body) throws Exception{
    int status; String answer;
    try{ HttpURLConnection c=(HttpURLConnection)new URL(base+route).openConnection(); c.setConnectTimeout(10000); c.setReadTimeout(20000);
      if(!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token);
      if(body!=null){ c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json; charset=utf-8"); try(OutputStream out=c.getOutputStream()){out.write(body.toString().getBytes(StandardCharsets.UTF_8));} }
      // Error statuses are read from the error stream, so the service's JSON message is still
      // available.
      status=c.getResponseCode(); answer=new String((status<400?c.getInputStream():c.getErrorStream()).readAllBytes(),StandardCharsets.UTF_8);
    }catch(IOException e){ throw new IllegalStateException("service unreachable",e); }
    // Parsing sits outside the try, so an unreadable answer throws JSONException rather than the
    // unreachable error.
    JSONObject data=new JSONObject(answer);
    // A failing answer with no message string throws JSONException here instead.
    if(status>=400)throw new IOException(data.getString("message"));
    return data;
  }
}
