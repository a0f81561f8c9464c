// Stand-in for the ad SDK's com.norlenia.ormma.OrmmaWebViewClient (the real ad SDK is not served):
// the WebViewClient that OrmmaView's owners extend.
package com.norlenia.ormma;

import android.webkit.WebViewClient;

public class OrmmaWebViewClient extends WebViewClient {
}
