/*
 * Checks how ApiUtil maps replies to its ApiResult callbacks by sending requests to the stub
 * server and to a local HttpServer that returns broken replies. run points the site setting at the
 * given base URL and records each callback in a log string. It pumps the main looper until
 * onFinish has appended ";end", so each log shows which outcome fired and that finish came after
 * it.
 */
package com.mivelio.qianmi;

import static org.junit.Assert.*;

import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ApiUtilTest extends AppTest {

    static String run(String site, ApiParams p) {
        Configs.setWebUrl(site);
        // StringBuffer is used because the anonymous callbacks append to it.
        StringBuffer log = new StringBuffer();
        new ApiUtil(p, new ApiResult() {
            public void onSuccess(String sMsg, String sData) { log.append("ok:" + sMsg + "|" + sData); }
            public void onFail(String sMsg, String sData) { log.append("fail:" + sMsg + "|" + sData); }
            public void onError(String sError) { log.append("error:" + sError); }
            public void onFinish() { log.append(";end"); }
        });
        waitUntil(() -> log.toString().endsWith(";end"));
        return log.toString();
    }

    // ApiUtil reply rules: success, {"success":false,"error"}, undecodable body, read timeout, cut-off body, refused connection.
    @Test
    public void replyOutcomes() throws Exception {
        String stub = Configs.getWebUrl();
        String ok = run(stub, new ApiParams(null, ApiMethods.HomeVersionList, null, false));
        // On success the message and the data are the same string, so the back-reference \1
        // requires the two parts to match; the data is a JSON array whose first object starts with
        // configValue.
        assertTrue(ok, ok.matches("ok:(\\[\\{\"configValue.*)\\|\\1;end"));
        // UserSync sent with the user flag while nobody is logged in fails with the server's
        // message and null data.
        assertEquals("fail:请先登录！|null;end", run(stub, new ApiParams(null, ApiMethods.UserSync, null, true)));

        // Port 0 takes any free loopback port.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES"));
        // Valid Base64 of AES-encrypted bytes whose plaintext is not JSON, next to a plain text
        // body.
        String notJson = Base64.getEncoder().encodeToString(c.doFinal("oops".getBytes()));
        String[] bodies = {"garbage", notJson};
        for (int i = 0; i < 2; i++) {
            String body = bodies[i];
            http.createContext("/" + i, ex -> {
                ex.sendResponseHeaders(200, body.length());
                ex.getResponseBody().write(body.getBytes());
                ex.close();
            });
        }
        // This handler never answers, so the request can only end by timing out.
        http.createContext("/t", ex -> { });
        // Announces 100 bytes but sends 3 and closes, so the body is cut off.
        http.createContext("/r", ex -> {
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write("cut".getBytes());
            ex.close();
        });
        http.start();
        String site = "http://127.0.0.1:" + http.getAddress().getPort();
        // The read timeout is overridden to 1 so the /t request gives up quickly.
        ApiParams params = new ApiParams(null, ApiMethods.Upgrade, null, false) {
            public long getReadTimeout() { return 1; }
        };
        try {
            // Both undecodable bodies end in onError with an empty message.
            assertEquals("error:;end", run(site + "/0", params));
            assertEquals("error:;end", run(site + "/1", params));
            assertEquals("error:连接服务器超时！;end", run(site + "/t", params));
            // A cut-off body is reported the same way as a refused connection.
            assertEquals("error:无法连接到服务器！;end", run(site + "/r", params));
        } finally {
            http.stop(0);
        }
        // After stop nothing listens on that port, so the connection is refused.
        assertEquals("error:无法连接到服务器！;end", run(site, params));
    }
}
