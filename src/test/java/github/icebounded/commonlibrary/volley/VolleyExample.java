/*
 * Fetches the JSON array at the URL given by the url system property through a Volley queue under
 * Robolectric, then prints either the response text or the message VolleyUtils.checkError gives
 * for the error.
 */
package github.icebounded.commonlibrary.volley;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: fetches a JSON array as an app would, with Robolectric as the Android host.
 * mvn -q test -Dtest=VolleyExample -Durl=URL
 */
@RunWith(RobolectricTestRunner.class)
public class VolleyExample {
    private String answer;

    @Test
    public void fetch() throws Exception {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        JsonArrayCustomRequest request = new JsonArrayCustomRequest(System.getProperty("url"),
                response -> answer = response.toString(), error -> answer = VolleyUtils.checkError(error));
        request.setCacheTime(60);
        queue.add(request);
        // Callbacks are posted to the main looper, which Robolectric runs only when idled; 300
        // rounds of 100 ms give about 30 s, after which answer may still be null and null is
        // printed.
        for (int i = 0; i < 300 && answer == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println(answer);
    }
}
