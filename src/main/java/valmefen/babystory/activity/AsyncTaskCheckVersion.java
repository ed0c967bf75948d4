/*
 * Asks the server whether a newer version of the client exists and, when it does, shows a dialog
 * offering to install it. The caller passes a RequestPacket, the Activity and a Boolean background
 * flag to execute, in that order. doInBackground fills a ResponsePacket through a ResponseHandler.
 * onPostExecute reads either the reply "updated" or a JSON description of the new version. The
 * background flag suppresses toasts and the wait dialog so that automatic checks stay quiet.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.babystory.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;

public class AsyncTaskCheckVersion extends AsyncTask<Object, Void, ResponsePacket> {

    private Activity context;
    /**
     * When true, errors and the "already up to date" result are not shown, and the wait dialog is
     * not closed.
     */
    private Boolean inBackground = false;

    @Override
    protected ResponsePacket doInBackground(Object... pack) {
        final RequestPacket request = (RequestPacket) pack[0];
        // The Activity and flag are stored here on the worker thread and read later in
        // onPostExecute, so the execute arguments must be in this exact order and of these types.
        context = (Activity) pack[1];
        inBackground = (Boolean) pack[2];

        final ResponsePacket response = new ResponsePacket();
        TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());
        server.request(request, new ResponseHandler() {
            @Override
            public void onError(Object sender, RequestPacket request, Exception err) {
                response.Error = new ResponseError();
                // An exact class match: only ServerException maps to the server-error text, and
                // every other exception maps to the network error.
                if (err.getClass().equals(ServerException.class)) {
                    response.Error.Code = R.string.error_ServerErr;
                    response.Error.Message = context.getString(R.string.error_ServerErr);
                }
                else {
                    response.Error.Code = R.string.error_NetWorkErr;
                    response.Error.Message = context.getString(R.string.error_NetWorkErr);
                }
            }

            @Override
            public void onReceive(Object sender, RequestPacket request, String responseHTML) {
                // A body that parses as a ResponseError is an error; only a body without one is
                // kept as the version reply.
                response.Error = ResponseError.parseJson(responseHTML);
                if (response.Error == null) {
                    response.ResponseHTML = responseHTML;
                }
            }
        });

        return response;
    }

    @Override
    protected void onPostExecute(ResponsePacket response) {
        if (response.Error != null) {
            if (!inBackground) {
                Utility.showToast(context, response.Error.Message, Toast.LENGTH_LONG);
            }
        }
        else {

            String result = response.ResponseHTML;
            //has new version
            if (!result.equals("updated")) {
                // The updated flag is stored as the string "true" here and as "false" when the
                // server replies "updated".
                Utility.setUpdated(context, "true");

                try {
                    JSONParser parser = new JSONParser();
                    final JSONObject update = (JSONObject) parser.parse(result);
                    boolean isNecessary = false;
                    // Necessary is read through its text form, so a JSON true or "TRUE" gives
                    // true, while "yes" or a missing key gives false.
                    if (update.get("Necessary") != null)
                        isNecessary = Boolean.parseBoolean(update.get("Necessary").toString());
                    // A final copy is needed because the anonymous dialog listeners can capture
                    // only final locals.
                    final boolean necessary = isNecessary;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.Setting_version_foundnew))
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling a required update closes the app; an optional one
                                    // can be cancelled without effect.
                                    if (necessary) {
                                        dialog.dismiss();
                                        Utility.exitClient(context);
                                    }
                                }
                            })
                            .setMessage(
                            StringUtils.format(context.getString(R.string.Setting_version_updatelog),
                            update.get("VersionName"),
                            update.get("UpdateLog")))
                            .setPositiveButton(context.getString(R.string.btn_updatenow),
                            new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The update is installed only when the SD card is writable; for a
                            // required update, an unwritable card closes the app after a toast.
                            if (Utility.getSDCanWrite()) {
                                dialog.dismiss();
                                Utility.installUpdate(context, (String) update.get("Download"), necessary);
                            }
                            else {
                                Toast.makeText(context, R.string.error_SDCardInvalid, Toast.LENGTH_LONG).show();
                                if (necessary) {
                                    dialog.dismiss();
                                    Utility.exitClient(context);
                                }
                            }
                            MobclickAgent.onEvent(context, "Confirmupdate", "Confirmupdate");
                        }
                    });
                    // The Ignore button is offered only for optional updates, so a required update
                    // leaves no way to skip it.
                    if (!isNecessary) {
                        builder.setNeutralButton(context.getString(R.string.btn_ignore),
                                new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sp.edit();
                                // Saves the VersionCode under IgnoreUpdate; for example, a
                                // VersionCode of 12 is stored as the int 12.
                                editor.putInt("IgnoreUpdate", Integer.parseInt(update.get("VersionCode").toString()));
                                editor.commit();
                                dialog.dismiss();
                                Toast.makeText(context, R.string.Setting_version_waitnext, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    builder.create().show();
                }
                catch (ParseException ex) {
                    Utility.printStackTrace(ex);
                    if (!inBackground) {
                        Toast.makeText(context, R.string.error_ActionErr, Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex) {
                    Utility.printStackTrace(ex);
                }

            }
            else {
                if (!inBackground) {
                    Toast.makeText(context, R.string.Setting_version_updated, Toast.LENGTH_LONG).show();
                }
                Utility.setUpdated(context, "false");
            }
        }

        if (!inBackground)
            Utility.cancelWaitDialog();

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Utility.println("AsyncTaskRequest Canceled");
    }
}
