// A stand-in for the microblog SDK's post API, for this project's tests and runs.
// The microblog server can't be had: the posts are kept in this process, and the
// answers are the JSON the server would give.
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv1.OAuthV1;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class TAPI
{
    /** id -> {text, picture path or null}, shared by every TAPI, like one server. */
    private static final Map<String, String[]> posts = new LinkedHashMap<String, String[]>();
    private static long lastId = 0;

    public TAPI(String oauthVersion)
    {
    }

    /**
     * Posts a text.
     */
    public String add(OAuthV1 oAuth, String format, String content, String clientip) throws Exception
    {
        return post(content, null);
    }

    /**
     * Posts a text with a picture file.
     */
    public String addPic(OAuthV1 oAuth, String format, String content, String clientip, String picpath) throws Exception
    {
        if (picpath == null || !new File(picpath).isFile())
        {
            return answer(4, "picture not found", null);
        }
        return post(content, picpath);
    }

    /**
     * Deletes a post.
     */
    public String del(OAuthV1 oAuth, String format, String id) throws Exception
    {
        synchronized (posts)
        {
            if (id == null || posts.remove(id) == null)
            {
                return answer(4, "post not found", null);
            }
        }
        return answer(0, "ok", id);
    }

    public void shutdownConnection()
    {
    }

    private static String post(String content, String picpath) throws Exception
    {
        if (content == null || content.trim().length() == 0)
        {
            return answer(4, "empty content", null);
        }
        String id;
        synchronized (posts)
        {
            id = String.valueOf(++lastId);
            posts.put(id, new String[] { content, picpath });
        }
        return answer(0, "ok", id);
    }

    private static String answer(int ret, String msg, String id) throws Exception
    {
        JSONObject obj = new JSONObject();
        obj.put("ret", ret);
        obj.put("msg", msg);
        if (id != null)
        {
            JSONObject data = new JSONObject();
            data.put("id", id);
            obj.put("data", data);
        }
        return obj.toString();
    }
}
