/*
 * Posts a request's entity to the configured server in the background and returns the parsed JSON
 * reply, or a ResultCode JSON explaining why there is none. The URL is the server address plus the
 * request's service and action, and a Token header goes out whenever the app is signed in. Handled
 * failures become results instead of exceptions, so RequestBase.taskCompleted receives an object
 * it can classify.
 */
package br.com.brilaria.smobileresponder.network;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.resources.AsyncTaskRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class SendRequestTask extends AsyncTaskRunner<Void, Void, JSONObject> {
  private IRequest request;

  public SendRequestTask(IRequest request) {
    super(request);

    this.request = request;
  }

  @Override
  protected JSONObject doInBackground(Void... params) {
    // Checked first so an offline device never builds a client; OffLine requests get queued by
    // RequestBase on this code.
    if (!NetworkManager.isNetworkOnline()) {
      return ResultCode.NotConnected.getJSONResult();
    }

    HttpClient httpclient = null;
    try {
      int requestTimeOut = SMobileApplication.getIntegerResource(R.integer.REQUESTTIMEOUT);
      HttpParams httpParameters = new BasicHttpParams();
      // Only the socket read timeout is set, from the REQUESTTIMEOUT resource, which
      // HttpConnectionParams takes in milliseconds.
      HttpConnectionParams.setSoTimeout(httpParameters, requestTimeOut);

      String service = this.request.getService();
      String action = this.request.getAction();

      String serverAddress = ConfigurationHelper.loadPreference(ConfigurationHelper.ConfigurationEntry.ServerAddress, "");
      // Same scheme as RequestUpdateApkTask: the address must end with "/", e.g. address +
      // "Units/Arrive" for UnitArrive.
      String serviceURI = serverAddress + service + "/" + action;

      httpclient = new DefaultHttpClient(httpParameters);
      HttpPost httpPost = new HttpPost(serviceURI);

      // Requests sent before sign-in, such as Authenticate, go without a Token header.
      if (ApplicationManager.IsSignedIn()) {
        httpPost.addHeader("Token", ApplicationManager.getToken());
      }

      httpPost.setEntity(request.getRequestEntity());

      HttpResponse response = httpclient.execute(httpPost);

      BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

      // Only the first line is read, so the server must send its JSON reply on a single line;
      // anything after it is ignored.
      String json = reader.readLine();

      reader.close();

      try {
        // An empty body (readLine returns null) or text that is not JSON becomes NetworkError.
        return new JSONObject(json);
      } catch (Exception jsonException) {
        return ResultCode.NetworkError.getJSONResult();
      }
    } catch (SocketTimeoutException socketTimeoutException) {
      return ResultCode.RequestTimeout.getJSONResult();
    } catch (MalformedURLException | IllegalArgumentException malformedURLException) {
      return ResultCode.InvalidServerURL.getJSONResult();
    } catch (IOException ioException) {
      return ResultCode.NetworkError.getJSONResult();
    } finally {
      // Closes the connection, and with it the response stream.
      if (httpclient != null) httpclient.getConnectionManager().shutdown();
    }
  }
}
