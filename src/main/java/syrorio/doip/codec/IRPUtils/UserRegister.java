/*
 * Posts user handle record requests and resolves user identifiers against the handle service
 * without signing. It also supplies the HTTP post helper that HRRegister uses. Each request is
 * either a URL-encoded form post or a GET on the resolve endpoint, and the response body comes
 * back as text. The service URLs are fixed from GlobalConfigUtils.LHS_Address when the class is
 * first initialized, so later changes to that address do not reach these methods.
 */
package syrorio.doip.codec.IRPUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class UserRegister {
    /**
     * Read once at class initialization, so CustomizeHandleService and InitializeForTest do not
     * update it.
     */
    static String url = GlobalConfigUtils.LHS_Address + "dou/";
    static String rUrl = GlobalConfigUtils.LHS_Address;
    static Logger logger = Logger.getLogger(UserRegister.class);

    public static String registerUser(DoUserHandleRecord hr) {
        Map<String, String> map = hr.toRegisterMap();
        // The identifier is removed for a new registration, but reRegisterUser keeps it.
        map.remove("identifier");
        map.put("action", "register");
        // toRegisterMap already sets this entry, so this put overwrites it with the same value.
        map.put("password", "PASSWORD");
        return sendPost(map, url);
    }

    public static String reRegisterUser(DoUserHandleRecord hr) {
        Map<String, String> map = hr.toRegisterMap();
        map.put("action", "reregister");
        map.put("password", "PASSWORD");
        return sendPost(map, url);
    }

    public static String unRegisterDou(String identifier) {
        // Only the lower-case dou type is accepted here, unlike HRRegister, which also takes DOU.
        if (!getIdentifierType(identifier).equals("dou")) {
            logger.error("not a doUser identifier");
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("identifier",identifier);
        map.put("action", "unregister");
        map.put("password", "PASSWORD");
        return sendPost(map, url);
    }

    public static DoUserHandleRecord resolveDou(String id) {
        if (!getIdentifierType(id).equals("dou")) {
            logger.error("not a doUser identifier");
            return null;
        }
        String result = resolveFromLHS(id);
        // No field check is made, so a body without a public key still yields a record. A non-200
        // response gives null.
        return new Gson().fromJson(result, DoUserHandleRecord.class);
    }

    /**
     * Follows the same rule as GlobalConfigUtils.getIdentifierType: "x/dou.TEST" gives "dou",
     * while "abc" or "x/dou" gives an empty string.
     */
    public static String getIdentifierType(String id) {
        String t = "";
        String[] test = id.split("/");
        if (test.length < 2 || test[1].indexOf(".") < 0) return t;
        t = test[1].substring(0, test[1].indexOf("."));
        return t;
    }

    public static String resolveFromLHS(String id) {
        String result = null;
        HttpResponse response = null;
        CloseableHttpClient httpClient = null;
        try {
            // Unlike HRRegister.resolveFromLHS, this uses the base URL captured at class
            // initialization instead of a per-instance one.
            String resolveUrl = rUrl + "resolve?identifier=" + URLEncoder.encode(id, "UTF-8");
            HttpGet httpGet = new HttpGet(resolveUrl);
            // 获得一个httpclient对象
            httpClient = HttpClients.createDefault();
            // 执行get请求并返回结果

            response = httpClient.execute(httpGet);
            InputStream in = response.getEntity().getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder strber = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                strber.append(line + '\n');
            }
            br.close();
            in.close();
            result = strber.toString();
            if (response.getStatusLine().getStatusCode() != 200) {
                // 请求失败
                result = null;
            }
        } catch (Exception e) {
            System.out.println("请求异常");
            throw new RuntimeException(e);
        }
        System.out.println("result from Proxy: " + result);
        return result;
    }

    public static String sendPost(Map<String, String> reqMap, String url) {
        HttpResponse response = null;
        CloseableHttpClient httpClient = null;
        HttpPost post = new HttpPost(url);
        String result = null;
        try {
            // 1 获得一个httpclient对象
            httpClient = HttpClients.createDefault();

            // 生成post的键值对
            List<BasicNameValuePair> params = new ArrayList<>();
            // Every map entry, including signature when present, becomes one form field in the
            // map's iteration order.
            for (String keys : reqMap.keySet()) {
                params.add(new BasicNameValuePair(keys, reqMap.get(keys)));
            }
            // form实体
            UrlEncodedFormEntity postForm = new UrlEncodedFormEntity(params, "utf-8");
            // 把实体赋给post请求
            post.setEntity(postForm);
            // 执行post请求并返回一个结果
            response = httpClient.execute(post);
            InputStream in = response.getEntity().getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder strber = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                strber.append(line + '\n');
            }
            // 关闭资源
            br.close();
            in.close();
            result = strber.toString();
            // Unlike the resolve methods, a non-200 status here returns a fixed error message
            // instead of null.
            if (response.getStatusLine().getStatusCode() != 200) {
                // 请求失败
                result = "服务器异常";
            }
        } catch (Exception e) {
            System.out.println("请求异常");
            // Connection and I/O failures are rethrown unchecked, and the finally block still
            // aborts the post.
            throw new RuntimeException(e);
        } finally {
            post.abort();// 丢弃post
        }
        return result;
    }
}
