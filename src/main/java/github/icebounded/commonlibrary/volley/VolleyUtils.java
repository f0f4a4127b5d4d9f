/*
 * Helpers around Volley's cache and errors. parseCacheHeaders builds a cache entry whose lifetime
 * comes from a caller-given age instead of the response's cache headers. ignoreCache drops a
 * still-fresh entry so the next request goes to the network, and checkError turns a VolleyError
 * into a user-facing message.
 */
package github.icebounded.commonlibrary.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class VolleyUtils {
    public static final long DEFAULT_MAX_AGE = 60L;

    /**
     * With maxAge 30 at time T, softTtl and ttl are both T + 30000 ms, so the entry is fresh for
     * 30 s and then fully expired.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response, long maxAge) {
        long now = System.currentTimeMillis();
        if(maxAge <= 0){
            maxAge = DEFAULT_MAX_AGE ; //如果取不到，默认60秒
        }
        Map<String, String> headers = response.headers;
        long serverDate = 0L;
        long softTtl = 0L;
        // Stays null, so the entry carries no ETag for conditional revalidation.
        String serverEtag = null;
        String headerValue = headers.get("Date");
        if(headerValue != null) {
            // serverDate stays 0 when there is no Date header.
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        softTtl = now + maxAge * 1000L;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softTtl;
        // With hard and soft expiry equal, the entry goes straight from fresh to expired, with no
        // stale-but-usable window.
        entry.ttl = entry.softTtl;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;
        return entry;
    }

    public static void ignoreCache(RequestQueue requestQueue, String url){
        //如果cache有未过期的缓存，先使原有缓存失效
        Cache.Entry cacheEntry = requestQueue.getCache().get(url);
        // Only a non-empty, unexpired entry is invalidated; passing true expires it fully, so the
        // cached data is not served.
        if (cacheEntry != null && cacheEntry.data != null && cacheEntry.data.length > 0 && !cacheEntry.isExpired()){
            requestQueue.getCache().invalidate(url,true);
        }
    }

    public static String checkError(VolleyError error){
        if (error instanceof ParseError) {  //解析错误
            return "数据解析错误";
        } else {    //断网了或者接口访问失败了
            NetworkResponse response = error.networkResponse;
            // A null networkResponse means no HTTP response arrived at all.
            if (response == null) { //断网了
                return "网络连接失败，请检查网络";
            } else {  //根据code判断
                switch (error.networkResponse.statusCode) {
                    case 408:
                        return "请求超时";
                    case 500:    //服务器错误
                        return "对不起，服务器正在维护，请稍后再试";
                    default:
                        // Other codes are shown by number, e.g. a 404 gives the generic message
                        // ending in 404.
                        return "网络错误，错误代码："+error.networkResponse.statusCode;
                }
            }
        }
    }

}
