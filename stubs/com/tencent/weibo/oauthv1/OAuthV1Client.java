// A stand-in for the microblog SDK's OAuth 1.0 client, for this project's tests and runs.
// Sign-in can't be had here: the tokens are made locally, nothing is asked of a server.
package com.tencent.weibo.oauthv1;

import java.util.UUID;

public class OAuthV1Client
{
    /**
     * Fills a request token and its secret into oAuth and returns it.
     */
    public static OAuthV1 requestToken(OAuthV1 oAuth) throws Exception
    {
        oAuth.setOauthToken(UUID.randomUUID().toString());
        oAuth.setOauthTokenSecret(UUID.randomUUID().toString());
        return oAuth;
    }

    /**
     * Swaps the authorized request token for an access token and returns oAuth.
     */
    public static OAuthV1 accessToken(OAuthV1 oAuth) throws Exception
    {
        if (oAuth.getOauthToken() == null || oAuth.getOauthVerifier() == null)
        {
            throw new Exception("request token not authorized");
        }
        oAuth.setOauthToken(UUID.randomUUID().toString());
        oAuth.setOauthTokenSecret(UUID.randomUUID().toString());
        oAuth.setOauthVerifier(null);
        return oAuth;
    }
}
