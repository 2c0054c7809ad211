/* Stand-in for the pay SDK's pay page client: every request gets an empty page, no network. */
package garbelor;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

public class PayWebViewClient extends WebViewClient {
    public PayWebViewClient(GarbeLorManager manager) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }
}
