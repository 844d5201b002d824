/*
 * Loads the login URL from the "uri" extra in a WebView and checks each finished page's URL for an
 * authorization code. When "code=" appears, the value up to the next '&' (or to the end) is
 * returned with type "ms" and the activity finishes. Every link is loaded inside the same WebView.
 */
package tw.alrodor.woofdog.easycashaccount.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.alrodor.woofdog.easycashaccount.R;

public class LoginMsActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        
        WebView view = (WebView) findViewById(R.id.loginView);
        
        view.setWebViewClient(client);
        
        WebSettings settings = view.getSettings(); 
        // No cache means each login request goes to the network instead of reusing stored pages.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        
        String uri = getIntent().getStringExtra("uri");
        view.loadUrl(uri);
    }
	
	private WebViewClient client = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			
			if( url != null && url.indexOf("code=") >= 0 ) {
				Bundle bundle = new Bundle();
				
				int index = url.indexOf("code=");
				int endIndex = url.indexOf('&', index + 5);
				// For "cb?code=abc&state=1", index points at "code=" and endIndex at the '&',
				// giving "abc"; without a following '&', the rest of the URL is taken.
				String code = ( endIndex < 0 ) ? url.substring(index + 5) : url.substring(index + 5, endIndex);
				bundle.putString("code", code);
				bundle.putString("type", "ms");
				
				Intent data = new Intent(); 
				data.putExtras(bundle);
				
				// The result code is RESULT_CANCELED, so a login is recognised by the "code" and
				// "type" extras, not by the result code.
				setResult(RESULT_CANCELED, data);
				finish();
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps the redirect carrying the code inside
			// this WebView, where onPageFinished can see it.
			view.loadUrl(url);
			return true;
		}
	};
}
