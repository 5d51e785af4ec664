/*
 * Obtains a TV session key for a user through a native library and an HTTP exchange, and reports
 * the result to a listener. getVirtualTVSKey checks its inputs on the caller's thread and gets a
 * random string from native code. On the SDK's shared executor it then builds a client ticket
 * natively, sends it by GET to a host chosen by license, and natively decodes the returned server
 * ticket into the key. Static fields carry the in-progress flag, the attempt count, and the last
 * server error and server time across attempts. A failed attempt calls getVirtualTVSKey again
 * until three attempts are used.
 */
package com.LanmeVan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.lanvenex.video.ktsdk.TvTencentSdk;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于获取TV SKey TV SKey 初始化
 */
public class LanmeVan {
    private final static String TAG = "LanmeVan_TVSKey";

    /**
     * Server time taken from a failed response's data.sys_time and passed as dwSysFixedTime on
     * later ticket builds; it starts at 0 and is kept across calls.
     */
    private static int mSysTime = 0;
    private final static int MAX_REPEAT_COUNT = 3;
    /**
     * Attempts made in the current cycle: each call that passes the busy check increments it, and
     * it returns to 0 on any early failure, on success and when the limit ends the cycle.
     */
    private static int mSkeyCount = 0;
    /**
     * Set while a request is in flight, so overlapping calls return at once without calling their
     * listener.
     */
    private static boolean mIsGettingSkey = false;

    /**
     * Last server error code and message, reported when the attempt limit is reached; attempts
     * that fail for other reasons leave them as they were, so with no server error at all the
     * initial -1 and empty message are reported.
     */
    private static int failedCode = -1;
    private static String failedMsg = "";

    static {
        // A failed load is only logged; each native wrapper below catches the resulting error, so
        // callers get an empty string instead of a crash.
        try {
            System.loadLibrary("tv-ticket-tool");
        } catch (UnsatisfiedLinkError e) {
            Log.i(TAG, "[getTVSKey] load tv-ticket-tool failed =" + e.getMessage());
        }
    }

    public static native String getSecureRandString();

    /**
     * Returns "" when the native call throws, which getVirtualTVSKey reports as failure 106.
     */
    private static String getSecureRandStringImp() {
        String strSecureRand = "";
        try {
            strSecureRand = LanmeVan.getSecureRandString();
        } catch (Throwable t) {
            Log.e(TAG, "LanmeVan: getSecureRandString failed= " + t.getMessage());
        }

        return strSecureRand;
    }

    private static native String getBigTicket(long ddwVuid, String strTicketKey, String strSecureRandom, int dwSysFixedTime);

    private static native String getGuidBigTicket(String key, String str_body, String guid, int systime);

    /*
     * Parameters: ddwVuid [IN] 用户id
     * strTicketKey [IN] 用于2次加密的tickekey
     * strSecureRandom [IN] 随机数
     * dwSysFixedTime [IN] 服务器时间，用于校准本地时间
     * Return: 大Ticket
     * 实现功能：获取client ticket
     */
    private static String getBigTicketImp(long ddwVuid, String strTicketKey, String strSecureRandom, int dwSysFixedTime) {
        // Returns "" on native failure; an empty ticket is still sent to the server.
        String strTmpCoded = "";
        try {
            strTmpCoded = LanmeVan.getBigTicket(ddwVuid, strTicketKey, strSecureRandom, dwSysFixedTime);
        } catch (Throwable t) {
            Log.e(TAG, "LanmeVan: getBigTicket failed");
        }

        return strTmpCoded;
    }

    private static native String decServerTicket(String strServerTicket, String strTicketKey, long ddwVuid);

    /*
     * Parameters: strServerTicket [IN]服务器下发的ticket
     * strTicketKey [IN] 用于2次加密的tickekey
     * ddwVuid [IN] 用户id Return: Tv SKEY
     * 实现功能：获取TV SKEY
     */
    private static String decServerTicketImp(String strServerTicket, String strTicketKey, long ddwVuid) {
        // An empty result here makes getVirtualTVSKey retry rather than report success.
        String strTVKey = "";
        try {
            strTVKey = LanmeVan.decServerTicket(strServerTicket, strTicketKey, ddwVuid);
        } catch (Throwable t) {
            Log.e(TAG, "LanmeVan: decServerTicket failed");
        }

        return strTVKey;
    }

    /*
     * 实现流程：
       第一步：构造大Ticket
       第二步：以GET请求把大ticket发送到登录服务器
     *
     */
    public static void getVirtualTVSKey(final Context context, final boolean isDebug, final long vuid,
                                        final String vtokenKey, final String accessToken, final TvTencentSdk.OnTVSKeyListener tvsKeyListener) {
        // A second call while one is in flight is dropped, and its listener never receives a
        // callback.
        if (mIsGettingSkey) {
            Log.i(TAG, "[getVirtualTVSKey] mIsGettingSkey is true");
            return;
        }

        // Trace: the first call raises the count from 0 to 1, each failed attempt re-enters and
        // raises it to 2 then 3, and the fourth entry lands here, so at most three requests are
        // made before the stored code and message are reported.
        if (mSkeyCount >= MAX_REPEAT_COUNT) {
            Log.i(TAG, "[getVirtualTVSKey] mSkeyCount >= MAX_REPEAT_COUNT, mSkeyCount: " + mSkeyCount);
            mSkeyCount = 0;
            mIsGettingSkey = false;
            if (tvsKeyListener != null) {
                tvsKeyListener.OnTVSKeyFaile(failedCode, failedMsg);
            }
            return;
        }

        mIsGettingSkey = true;
        mSkeyCount++;

        // Checked before any input validation; no active network ends the cycle with code 102.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            mSkeyCount = 0;
            mIsGettingSkey = false;
            if (tvsKeyListener != null) {
                tvsKeyListener.OnTVSKeyFaile(102, "network isn't available.");
            }
            return;
        }

        // Only negative ids are rejected; 0 passes.
        if (vuid < 0) {
            Log.e(TAG, "[getVirtualTVSKey] vuid isn't available.");
            mSkeyCount = 0;
            mIsGettingSkey = false;
            if (tvsKeyListener != null) {
                tvsKeyListener.OnTVSKeyFaile(103, "vuid is empty, vuid: " + vuid);
            }
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            Log.e(TAG, "[getVirtualTVSKey] accessToken is null");
            mSkeyCount = 0;
            mIsGettingSkey = false;
            if (tvsKeyListener != null) {
                tvsKeyListener.OnTVSKeyFaile(104, "accessToken is empty, accessToken: " + accessToken);
            }
            return;
        }

        if (TextUtils.isEmpty(vtokenKey)) {
            Log.e(TAG, "[getTVSKey] vtokenKey is empty.");
            mSkeyCount = 0;
            mIsGettingSkey = false;
            if (tvsKeyListener != null) {
                tvsKeyListener.OnTVSKeyFaile(105, "vtokenKey is empty, vtokenKey: " + vtokenKey);
            }
            return;
        }

        // The random string is used twice, as input to the client ticket and later as the key for
        // decoding the server ticket, so the same value must reach both calls.
        final String strRandom = getSecureRandStringImp();

        if (TextUtils.isEmpty(strRandom)) {
            Log.e(TAG, "[getVirtualTVSKey] strRandom is null");
            mSkeyCount = 0;
            mIsGettingSkey = false;
            if (tvsKeyListener != null) {
                tvsKeyListener.OnTVSKeyFaile(106, "generate random number failed.");
            }
            return;
        }

        // The license is read on the caller's thread, before the task runs.
        final String license = TvTencentSdk.getmInstance().getLicense();
        TvTencentSdk.getmInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // mSysTime is 0 on the first attempt and holds the server's time after a server
                // error.
                String strBigTicket = LanmeVan.getBigTicketImp(vuid, vtokenKey, strRandom, mSysTime);

                Log.i(TAG, "[getVirtualTVSKey] strBigTicket length: " + (strBigTicket == null ? 0 : strBigTicket.length()));

                // The debug flag prefixes "1." to the host that getHost picks for the license.
                String strAuthUrl = "http://" + (isDebug ? "1." : "") + LanmeVan.getHost(license) + "/i-tvbin/open/get_sesskey";

                StringBuilder sbOauthUrl = new StringBuilder(strAuthUrl);
                sbOauthUrl.append("?version=1&format=json");
                sbOauthUrl.append("&ticket_client=" + strBigTicket);
                sbOauthUrl.append("&vuid=" + vuid);
                sbOauthUrl.append("&access_token=" + accessToken);

                // Returns "" on a non-200 status or any exception; parsing "" throws
                // JSONException, which sends the flow to the retry in the catch.
                String authRet = connectUrl(sbOauthUrl.toString());

                Log.i(TAG, "[getVirtualTVSKey] requestUrl: " + strAuthUrl);
                Log.i(TAG, "[getVirtualTVSKey] auth ret: " + authRet);
                try {
                    JSONObject jsonTmp = new JSONObject(authRet);
                    JSONObject jsonRet = jsonTmp.getJSONObject("result");
                    // A missing "ret" counts as 0, that is, success.
                    int retCode = jsonRet.optInt("ret", 0);
                    if (retCode == 0) {
                        JSONObject jsonData = jsonTmp.getJSONObject("data");
                        String strTicketServer = jsonData.optString("ticket_server");
                        Log.i(TAG, "[getVirtualTVSKey] strTicketServer: " + strTicketServer);
                        // Decoded with strRandom as the ticket key and the same vuid used for the
                        // client ticket.
                        String strTvSkey = LanmeVan.decServerTicketImp(strTicketServer, strRandom, vuid);
                        Log.i(TAG, "[getVirtualTVSKey] strTvSkey empty: " + TextUtils.isEmpty(strTvSkey));

                        int expiredTime = jsonData.optInt("expire_in");
                        Log.i(TAG, "[getVirtualTVSKey] expire_in: " + expiredTime);

                        if (TextUtils.isEmpty(strTvSkey)) {
                            // The flag must be cleared before re-entering, or the retry would hit
                            // the busy check and return without trying; the stored error is not
                            // changed for this case.
                            mIsGettingSkey = false;
                            getVirtualTVSKey(context, isDebug, vuid, vtokenKey, accessToken, tvsKeyListener);
                        } else {
                            mIsGettingSkey = false;
                            if (tvsKeyListener != null) {
                                mSkeyCount = 0;
                                tvsKeyListener.OnTVSKeySuccess(strTvSkey, expiredTime);
                            }
                        }
                    } else {
                        // "code" is preferred and "ret" is used when "code" is absent, e.g.
                        // {"ret":-3} with no "code" gives failedCode -3.
                        failedCode = jsonRet.optInt("code", -1);
                        if (failedCode == -1) {
                            failedCode = jsonRet.optInt("ret", -1);
                        }

                        failedMsg = jsonRet.optString("msg");

                        // A missing "data" throws JSONException, which still retries, with the
                        // stored error already updated.
                        JSONObject jsonData = jsonTmp.getJSONObject("data");
                        if (jsonData != null) {
                            // Stored so that the next attempt's client ticket carries the server's
                            // time.
                            mSysTime = jsonData.optInt("sys_time");
                        }

                        mIsGettingSkey = false;
                        getVirtualTVSKey(context, isDebug, vuid, vtokenKey, accessToken, tvsKeyListener);
                    }

                } catch (JSONException e) {
                    // Unparseable responses, including the empty string from a failed connection,
                    // are retried the same way and count toward the three-attempt limit.
                    mIsGettingSkey = false;
                    getVirtualTVSKey(context, isDebug, vuid, vtokenKey, accessToken, tvsKeyListener);
                    Log.e(TAG, "[getVirtualTVSKey] Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Maps the license to a login host, ignoring case; unmatched values, "" and null fall to the
     * default, and the SDK's fallback license "snm" matches the third branch.
     */
    private static String getHost(String license) {
        if ("CIBNTV".equalsIgnoreCase(license) || "CIBN".equalsIgnoreCase(license)) {
            return "tv.cp81.ott.cibntv.net";
        } else if ("ICNTV".equalsIgnoreCase(license) || "CNTV".equalsIgnoreCase(license)) {
            return "tv.t002.ottcn.com";
        } else if ("SNM".equalsIgnoreCase(license)) {
            return "tv.aiseet.atianqi.com";
        } else if ("SARFT".equalsIgnoreCase(license)) {
            return "tv.ott.video.qq.com";
        } else if ("GITV".equalsIgnoreCase(license) || "CNR".equalsIgnoreCase(license)) {
            return "tv.ptyg.gitv.tv";
        } else {
            // as default
            return "tv.ott.video.qq.com";
        }
    }

    /**
     * Performs a GET and returns the body lines joined without line separators; returns "" on any
     * status other than 200 or on any exception, and never null.
     */
    private static String connectUrl(String strUrl) {
        HttpURLConnection http = null;
        StringBuffer sbResult = new StringBuffer();
        try {
            URL url = new URL(strUrl);

            // https URLs are cast to the HTTPS subtype; both paths use the same settings
            // afterwards.
            if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
                http = (HttpsURLConnection) url.openConnection();
            } else {
                http = (HttpURLConnection) url.openConnection();
            }

            http.setDoInput(true);

            // Ten-second limits for connecting and for each read, so a stalled request fails in
            // bounded time and the retry logic can go on.
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);

            // GET方式提交请求
            http.setRequestMethod("GET");

            // 接收所有的内容类型
            http.setRequestProperty("accept", "*/*");

            // getResponseCode sends the request and reads the status, so the connect call after it
            // has no further effect.
            int resCode = http.getResponseCode();

            http.connect();
            if (resCode == 200) {
                InputStream input = http.getInputStream();
                BufferedReader data = new BufferedReader(new InputStreamReader(input, "UTF-8"));

                String strLine = "";
                while ((strLine = data.readLine()) != null) {
                    sbResult.append(strLine);
                }

                input.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        } finally {
            if (http != null) {
                // Runs after exceptions as well, so the connection is always released.
                http.disconnect();
            }
        }

        return sbResult.toString();
    }
}
