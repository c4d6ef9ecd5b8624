package tr.com.bralenor.huaweipush;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.pelteno.insider.Insider;

/**
 * HMS push service that forwards tokens and Insider-originated messages to the Insider SDK.
 */
public class HuaweiMessageHandler extends HmsMessageService {

    public static final String EXTRA_PN_ID = "pn_ID";

    String token = "";

    /**
     * An empty token from HMS triggers a fresh fetch, which passes the fetched token on.
     */
    @Override
    public void onNewToken(String s, Bundle bundle) {
        if (s.isEmpty()) {
            getToken();
        } else {
            Insider.Instance.setHybridPushToken(s);
        }
    }

    /**
     * Starts a background fetch and returns the token field right away. The thread writes that
     * field later and hands a non-empty token to Insider, so the return value is whatever an
     * earlier fetch left, initially "".
     */
    private String getToken() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(getApplicationContext()).
                            getString("client/app_id");
                    token = HmsInstanceId.getInstance(getApplicationContext()).getToken(appId, "HCM");
                    Log.i("push token=>", "get token: " + token);
                    if (!TextUtils.isEmpty(token)) {
                        Log.i("push token=>", "sending token to server. token:" + token);
                        Insider.Instance.setHybridPushToken(token);
                    }
                } catch (ApiException e) {
                    Log.e("push token=>", "get token failed, " + e);
                }


            }
        }.start();

        return token;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);

        // Messages carrying both "message" and pn_ID are not passed on here. Only messages missing
        // either key are offered to Insider.
        if(message.getDataOfMap().get("message") == null ||
                message.getDataOfMap().get(EXTRA_PN_ID) == null) {
            handleInsiderNotification(message);
        }
    }

    private void handleInsiderNotification(RemoteMessage message) {
        if(message != null) {
            // The "source" value is compared case-sensitively with "Insider".
            if(message.getDataOfMap().containsKey("source") &&
                    message.getDataOfMap().get("source").equals("Insider")) {
                Insider.Instance.handleHMSNotification(getApplicationContext(), message);
            }
        }
    }

}
