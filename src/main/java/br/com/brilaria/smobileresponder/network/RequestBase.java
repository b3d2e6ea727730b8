/*
 * Shared lifecycle for requests run by the async task runners. taskStart shows a non-cancelable
 * progress dialog for OnLine requests and stamps the start time; taskCompleted closes that dialog,
 * maps the JSON reply to a ResultCode and lets handleError choose between processResult plus
 * onSuccess and onError. handleError reacts to token and logon failures by stopping managers and
 * either prompting logoff or re-authenticating, queues OffLine requests that failed for lack of
 * network, and raises alerts only for OnLine requests. Service, action, type and description all
 * come from the RequestInfo entry a subclass supplies.
 */
package br.com.brilaria.smobileresponder.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.network.requests.AuthenticateRequest;
import br.com.brilaria.smobileresponder.network.requests.UpdateApkRequest;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONObject;

public abstract class RequestBase implements IRequest {
  /**
   * Optional; when null, results are still processed but nobody is notified.
   */
  private IRequestHandler handler = null;
  private ProgressDialog progressDialog;
  private WeakReference<Activity> progressDialogContext;
  /**
   * Null until taskStart runs.
   */
  private Date requestTimestamp;
  /**
   * Activity that hosts the progress dialog; the no-argument constructor takes whatever activity
   * NavigationHelper reports when the request is built.
   */
  private Activity context;

  public RequestBase() {
    this.context = NavigationHelper.getCurrentActivity();
  }

  public RequestBase(Activity context) {
    this.context = context;
  }

  @Override
  public void setHandler(IRequestHandler handler) {
    this.handler = handler;
  }

  @Override
  public void taskProgress(Void... values) {
  }

  @Override
  public void taskStart() {
    if (this.getRequestType() == RequestType.OnLine) {
      showProgressDialog(this.context, getDescription());
    }

    this.requestTimestamp = new Date();
  }

  @Override
  public void taskCompleted(JSONObject jsonResult) {
    if (this.getRequestType() == RequestType.OnLine) {
      closeProgressDialog();
    }

    // A null reply counts as NetworkError, while a reply with no ResultCode field counts as
    // Success; for example {"uri": ...} from RequestUpdateApkTask goes straight to processResult.
    ResultCode resultCode = jsonResult != null ? ResultCode.getResultCode(jsonResult.optInt("ResultCode", ResultCode.Success.getCode())) : ResultCode.NetworkError;

    // handleError returns false both for Success and for an OffLine request it has just queued, so
    // a queued request still runs processResult and onSuccess.
    if (!handleError(resultCode,jsonResult)) {
      processResult(jsonResult);
      if (this.handler != null) {
        this.handler.onSuccess();
      }
    } else {
      if (this.handler != null) {
        this.handler.onError();
      }
    }
  }

  private void showProgressDialog(Activity context, String message) {
    // No dialog is built for a missing or finishing activity, and on a fresh request
    // progressDialogContext then stays null, so closeProgressDialog does nothing.
    if (context == null || context.isFinishing()) {
      return;
    }

    this.progressDialog = new ProgressDialog(context);
    this.progressDialog.setTitle(R.string.dialog_progress_title);
    this.progressDialog.setCancelable(false);
    this.progressDialog.setMessage(message);
    // Kept so closing can check that the activity is still alive before dismissing.
    this.progressDialogContext = new WeakReference<>(context);

    this.progressDialog.show();
  }

  private void closeProgressDialog() {
    if (this.progressDialogContext == null) {
      return;
    }

    Activity context = this.progressDialogContext.get();

    // Dismissing a dialog whose activity is gone or finishing is skipped.
    if (context == null || context.isFinishing()) {
      return;
    }

    if (this.progressDialog.isShowing()) {
      this.progressDialog.dismiss();
    }
  }

  /**
   * Returns true when the caller must treat the result as an error; sign-off, alerts and queuing
   * all happen here before taskCompleted picks a callback.
   */
  private boolean handleError(ResultCode resultCode, JSONObject jsonResult) {
    if (resultCode == ResultCode.InvalidToken) {
      // An invalid token always signs off and stops managers; a logged-in user is asked to confirm
      // logoff, otherwise an AuthenticateRequest built from this request is sent instead.
      ApplicationManager.signOff();

      ApplicationManager.stopManagers();

      if (CredentialsManager.isLogged()) {
        NavigationHelper.showAlertDialog(R.string.alert_resultcode_title, resultCode.getDescriptionId(), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            CredentialsManager.confirmLogoff();
          }
        });
      } else {
        NetworkManager.sendRequest(new AuthenticateRequest(this));
      }

      return true;
    } else if (resultCode == ResultCode.LogonRequired) {
      // Unlike InvalidToken, this neither signs off nor re-authenticates, and it alerts only when
      // a user is logged.
      ApplicationManager.stopManagers();

      if (CredentialsManager.isLogged()) {
        NavigationHelper.showAlertDialog(R.string.alert_resultcode_title, resultCode.getDescriptionId(), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            CredentialsManager.confirmLogoff();
          }
        });
      }

      return true;
    } else if ((resultCode == ResultCode.NotConnected || resultCode == ResultCode.NetworkError) && this.getRequestType() == RequestType.OffLine) {
      NetworkManager.saveOffLineRequest((JsonRequestBase) this);
      return false;
    } if (resultCode != ResultCode.Success) {
        if (this.getRequestType() == RequestType.OnLine) {
          if (resultCode == ResultCode.CustomError) {
            // The server's Message replaces the localized description when the field is present.
            NavigationHelper.showAlertDialog(
                    SMobileApplication.getStringResource(R.string.alert_resultcode_title),
                    jsonResult.optString("Message", SMobileApplication.getStringResource(resultCode.getDescriptionId())),
                    null
            );
          } else if (resultCode == ResultCode.UnsupportedVersion) {
            // Semicolons in the server Message become line breaks, so "a;b" shows as two lines
            // below the description; the button starts the APK download.
            NavigationHelper.showAlertDialogCustomButton(
                    SMobileApplication.getStringResource(R.string.alert_resultcode_unsupport_version_title),
                    SMobileApplication.getStringResource(resultCode.getDescriptionId())
                            .concat("\n")
                            .concat(jsonResult.optString("Message").replaceAll("[;]", "\n")),
                    R.string.alert_unsupport_version_update,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        NetworkManager.updateApkRequest(new UpdateApkRequest());
                      }
                    }
            );
          } else if (resultCode == ResultCode.InvalidUser || resultCode == ResultCode.UserLoggedOn) {
            // The server Message is appended in brackets, e.g. "description [text]", unless it is
            // absent or JSON null.
            NavigationHelper.showAlertDialog(
                    SMobileApplication.getStringResource(R.string.alert_resultcode_title),
                    SMobileApplication.getStringResource(resultCode.getDescriptionId())
                            + (jsonResult.isNull("Message") ? "" : " [" + jsonResult.optString("Message") + "]"),
                    null
            );
          } else {
            NavigationHelper.showAlertDialog(R.string.alert_resultcode_title, resultCode.getDescriptionId(), null);
          }
        }

        processError(resultCode);

        return true;
      }

    return false;
  }

  @Override
  public Date getRequestTimestamp() {
    return this.requestTimestamp;
  }

  @Override
  public String getService() {
    return this.getRequestInfo().getService();
  }

  @Override
  public String getAction() {
    return this.getRequestInfo().getAction();
  }

  @Override
  public RequestType getRequestType() {
    return this.getRequestInfo().getRequestType();
  }

  @Override
  public boolean getRequireAuthentication() {
    return this.getRequestInfo().getRequireAuthentication();
  }

  @Override
  public String getDescription() {
    return this.getRequestInfo().getDescription();
  }

  /**
   * Every getter above delegates to this entry, so it must not return null.
   */
  protected abstract RequestInfo getRequestInfo();
}
