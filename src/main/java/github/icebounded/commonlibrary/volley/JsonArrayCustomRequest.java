/*
 * Builds a Volley request that decodes the response body in the charset named by the headers and
 * parses it as a JSON array, which it passes to the listener. Its cache entry comes from
 * VolleyUtils.parseCacheHeaders with the caller's cacheTime, not from the server's cache headers.
 * The cache key appends the form params to the base key, so requests with different params are
 * cached separately.
 */
package github.icebounded.commonlibrary.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONArray;

public class JsonArrayCustomRequest  extends Request<JSONArray> {

    private Response.Listener<JSONArray> mListener;

    private Map<String, String> mParams;

    /**
     * In seconds; the default 0 makes parseCacheHeaders fall back to its 60-second age.
     */
    private long cacheTime = 0;

    /**
     * GET with no params, so getParams returns null and the cache key is just the base key.
     */
    public JsonArrayCustomRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
    }

    public JsonArrayCustomRequest(int method, String url, Map<String, String> params, Response.Listener<JSONArray> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    /**
     * @param cacheTime 缓存时间,单位：秒
     */
    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // A charset from the headers wins; utf-8 is used only when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONArray(jsonString), VolleyUtils.parseCacheHeaders(response, cacheTime));
        } catch (Exception e) {
            // Any failure, such as malformed JSON or an unknown charset, becomes a ParseError,
            // which VolleyUtils.checkError reports as a parse error.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        mListener.onResponse(response);
    }



    /**
     * url 拼接参数
     *
     * 注,如果采用缓存模式,确保此方法返回同一个key
     *
     * @return cache key
     */
    @Override
    public String getCacheKey() {
        String cacheKey = super.getCacheKey();
        if (mParams != null && !mParams.isEmpty()) {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                // Pairs are appended with no separator, e.g. base key "u" with {a=1} gives "ua=1".
                cacheKey += entry.getKey() + "=" + entry.getValue();
            }
        }
        return cacheKey;
    }
}
