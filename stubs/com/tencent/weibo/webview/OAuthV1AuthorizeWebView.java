// A stand-in for the microblog SDK's authorize screen, for this project's tests and runs.
// It shows no page: it approves at once and returns result code 1 with the "oauth" extra.
package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv1.OAuthV1;

import java.util.UUID;

public class OAuthV1AuthorizeWebView extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        OAuthV1 oAuth = (OAuthV1) getIntent().getSerializableExtra("oauth");
        if (oAuth != null)
        {
            oAuth.setOauthVerifier(UUID.randomUUID().toString());
        }
        Intent data = new Intent();
        data.putExtra("oauth", oAuth);
        setResult(1, data);
        finish();
    }
}
