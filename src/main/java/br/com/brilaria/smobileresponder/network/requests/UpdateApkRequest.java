/*
 * Downloads the app's package and opens it in the package installer. The request has no body. On
 * success it starts an installer activity from the application context.
 */
package br.com.brilaria.smobileresponder.network.requests;

import android.content.Intent;
import android.net.Uri;

import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.RequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Downloads Apks/smobile.apk through RequestUpdateApkTask and hands the file's uri to the
 * package installer.
 */
public class UpdateApkRequest extends RequestBase {

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.SearchApk;
    }

    @Override
    public HttpEntity getRequestEntity() {
        return null;
    }

    @Override
    public void processResult(JSONObject data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The result carries the downloaded file as a Uri object under "uri", not as a string. opt
        // returns null when the key is missing.
        intent.setDataAndType((Uri) data.opt("uri"), "application/vnd.android.package-archive");
        // The read grant lets the installer open the file's uri. NEW_TASK is required because the
        // activity is started from the application, not from an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        SMobileApplication.getInstance().startActivity(intent);
    }

    @Override
    public void processError(ResultCode errorCode) {

    }
}
