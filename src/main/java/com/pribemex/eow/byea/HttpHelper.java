/*
 * Blocking HTTP helpers on URLConnection: sendGet and sendPost read the whole response body into
 * one string and report it both to a Handler and as the return value. The urlEncodeUTF8 overloads
 * build the form-encoded parameter strings these methods take. Handler callbacks run on the
 * calling thread before the method returns, and because the network work blocks, Android callers
 * need to call from a background thread.
 */
package com.pribemex.eow.byea;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class HttpHelper {
    /**
     * interface of send HTTP request's additional handler.
     */
    public static interface Handler {
        /**
         * called when request success.
         *
         * @param result http请求的返回字符串
         */
        public void OnSuccess(String result);

        /**
         * called when request fail.
         *
         * @param e 出错的异常
         */
        public void OnError(Exception e);
    }


    static final String tag = "sao.sdk.httpHelper";

    /**
     * 向指定URL发送GET方法的请求
     *
     * @param url   发送请求的URL
     * @param param 请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
     * @param h     回包处理
     * @return URL 所代表远程资源的响应结果
     */
    public static String sendGet(String url, String param, Handler h) {
        // Stays "" on an early failure; if reading fails part way, the partial body is returned
        // even though OnError was called.
        String result = "";
        BufferedReader in = null;
        boolean fail = false;
        try {
            // param is appended as given, so it must already be encoded, for example by
            // urlEncodeUTF8(map); an empty param still adds "?".
            String urlNameString = url + "?" + param;

            URL realUrl = new URL(urlNameString);
            // 打开和URL之间的连接
            URLConnection connection = realUrl.openConnection();
            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            // 建立实际的连接
            connection.connect();
            // 获取所有响应头字段
            Map<String, List<String>> map = connection.getHeaderFields();
            // 遍历所有的响应头字段
            for (String key : map.keySet()) {
                // Prints each response header to standard output; this has no effect on the
                // result.
                System.out.println(key + "--->" + map.get(key));
            }
            // 定义 BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Line terminators are dropped, so a body "a\nb" comes back as "ab".
                result += line;
            }
        } catch (Exception e) {
            fail = true;
            Log.e(tag, "send GET request error！" + e);
            e.printStackTrace();
            // h must not be null; with a non-null h exactly one of OnError here or OnSuccess after
            // the finally block is called per request.
            h.OnError(e);
        }
        // 使用finally块来关闭输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // OnSuccess runs only after the reader is closed.
        if (!fail)
            h.OnSuccess(result);
        return result;
    }

    /**
     * 向指定 URL 发送POST方法的请求
     *
     * @param url   发送请求的 URL
     * @param param 请求参数
     * @param h     回包处理
     * @return 所代表远程资源的响应结果
     */
    public static String sendPost(String url, String param, Handler h) {
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        boolean fail = false;
        try {

            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");

            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            // setDoOutput must be set before getOutputStream; on an HTTP connection it turns the
            // request into a POST.
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            fail = true;
            Log.e(tag, "send POST request error！" + e);
            e.printStackTrace();
            h.OnError(e);
        }
        //使用finally块来关闭输出流、输入流
        finally {
            try {
                // PrintWriter.close does not throw, so the catch only covers closing the reader.
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!fail)
            h.OnSuccess(result);
        return result;
    }

    /**
     * 转换通用字符串为URL编码
     *
     * @param input URL编码前的参数字符串
     * @return URL编码后的字符串
     */
    static String urlEncodeUTF8(String input) {
        try {
            // Every Java platform must support UTF-8, so the checked exception is only wrapped as
            // unchecked. Spaces become "+".
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * 从map映射中拼接字符串
     *
     * @param map URL编码前的参数映射
     * @return URL编码后的字符串
     */
    static String urlEncodeUTF8(Map<?, ?> map) {
        // Example: a map {name="a b", id=7} gives "name=a+b&id=7" in the map's iteration order; an
        // empty map gives "", and a null key or value throws NullPointerException from toString.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The "&" goes only between pairs, never before the first.
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    urlEncodeUTF8(entry.getKey().toString()),
                    urlEncodeUTF8(entry.getValue().toString())
            ));
        }
        return sb.toString();
    }
}
