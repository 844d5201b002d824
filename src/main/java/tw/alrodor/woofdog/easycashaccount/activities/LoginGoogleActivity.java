/*
 * Loads the login URL from the "uri" extra in a WebView and checks each finished page's title for
 * an authorization code. When the title contains "code=", the text after it is returned with type
 * "google" and the activity finishes. Every link is loaded inside the same WebView.
 */
package tw.alrodor.woofdog.easycashaccount.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.alrodor.woofdog.easycashaccount.R;

public class LoginGoogleActivity extends Activity {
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
			String title = view.getTitle();
			
			if( title != null && title.indexOf("code=") >= 0 ) {
				Bundle bundle = new Bundle();
				
				// Everything after the first "code=" is kept, with no trimming; for example, a
				// title of "Success code=xyz" yields "xyz".
				String code = title.substring(title.indexOf("code=") + 5);
				bundle.putString("code", code);
				bundle.putString("type", "google");
				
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
			// Loading the URL here and returning true keeps all navigation inside this WebView
			// instead of an external browser.
			view.loadUrl(url);
			return true;
		}
	};
}
