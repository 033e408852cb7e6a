// A stand-in for the microblog SDK's OAuth 1.0 parameters, for this project's tests and runs.
package com.tencent.weibo.oauthv1;

import java.io.Serializable;

/**
 * The consumer key and secret and the tokens of one sign-in. It travels in the "oauth" extra.
 */
public class OAuthV1 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String oauthCallback;
    private String oauthConsumerKey;
    private String oauthConsumerSecret;
    private String oauthToken;
    private String oauthTokenSecret;
    private String oauthVerifier;

    public OAuthV1(String oauthCallback)
    {
        this.oauthCallback = oauthCallback;
    }

    public String getOauthCallback()
    {
        return oauthCallback;
    }

    public String getOauthConsumerKey()
    {
        return oauthConsumerKey;
    }

    public void setOauthConsumerKey(String oauthConsumerKey)
    {
        this.oauthConsumerKey = oauthConsumerKey;
    }

    public String getOauthConsumerSecret()
    {
        return oauthConsumerSecret;
    }

    public void setOauthConsumerSecret(String oauthConsumerSecret)
    {
        this.oauthConsumerSecret = oauthConsumerSecret;
    }

    public String getOauthToken()
    {
        return oauthToken;
    }

    public void setOauthToken(String oauthToken)
    {
        this.oauthToken = oauthToken;
    }

    public String getOauthTokenSecret()
    {
        return oauthTokenSecret;
    }

    public void setOauthTokenSecret(String oauthTokenSecret)
    {
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public String getOauthVerifier()
    {
        return oauthVerifier;
    }

    public void setOauthVerifier(String oauthVerifier)
    {
        this.oauthVerifier = oauthVerifier;
    }
}
