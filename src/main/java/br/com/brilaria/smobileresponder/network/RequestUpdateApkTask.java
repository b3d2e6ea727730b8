/*
 * Downloads a file from the server in the background and hands RequestBase a JSON reply holding a
 * URI for it. The URL is the configured server address followed by service/action, and the action
 * also names the file written to the public Downloads folder. Failures come back as ResultCode
 * JSON rather than exceptions, so taskCompleted classifies them like any other reply.
 */
package br.com.brilaria.smobileresponder.network;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.resources.AsyncTaskRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RequestUpdateApkTask extends AsyncTaskRunner<Void, Void, JSONObject> {
    private IRequest request;

    public RequestUpdateApkTask(IRequest request) {
        super(request);

        this.request = request;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Returning early here leaves any earlier download untouched.
        if (!NetworkManager.isNetworkOnline()) {
            return ResultCode.NotConnected.getJSONResult();
        }

        try {
            String service = this.request.getService();
            String action = this.request.getAction();

            String serverAddress = ConfigurationHelper.loadPreference(ConfigurationHelper.ConfigurationEntry.ServerAddress, "");
            // The address is joined as it stands, so it must end with "/"; for SearchApk the
            // result is the address followed by "Apks/smobile.apk".
            String serviceURI = serverAddress + service + "/" + action;

            URL url = new URL(serviceURI);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();

            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard, Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Any earlier copy is removed before the new download is written.
            File file = new File(dir, action);
            if (file.exists()) {
                file.delete();
            }

            // Both streams are closed even when the download or the write fails.
            try (FileOutputStream f = new FileOutputStream(file);
                 InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    f.write(buffer, 0, len);
                }
            }

            Uri uri;

            // From Android N on, file URIs may not be passed to other apps, so a FileProvider URI
            // under the app's authority is built, which needs a current activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                uri = FileProvider.getUriForFile(NavigationHelper.getCurrentActivity(), "br.com.brilaria.smobileresponder.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            // This reply has no ResultCode, so RequestBase treats it as Success and passes it to
            // processResult.
            return new JSONObject()
                    .put("uri", uri);
        } catch (Exception e) {
            return ResultCode.GenericError.getJSONResult();
        }
    }
}
