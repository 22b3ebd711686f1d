package app.core;

import android.net.Uri;

import d.c.d.c.h;

/**
 * Tạo cache key cho ảnh từ URL đã được thay domain bằng cdnHost.
 */
public class CdnRequestFactory implements h {
    public String cdnHost;
    public static CdnRequestFactory instance;

    public CdnRequestFactory(String host) {
        this.cdnHost = host;
    }

    /**
     * The first call fixes the host. Later arguments are ignored once an instance exists.
     */
    public static synchronized CdnRequestFactory getInstance(String cdnHost) {
        if (instance == null)
            instance = new CdnRequestFactory(cdnHost);
        return instance;
    }

    public String rewriteUrl(Uri uri) {
        String urlStr = uri.toString();
        int idx = urlStr.indexOf(".com/");
        if (idx != -1) {
            urlStr = "http://" + cdnHost + urlStr.substring(idx + 4);
        }
        return urlStr;
    }

    /**
     * Every key built below goes through rewriteUrl, so the same path requested under different
     * ".com" hosts gets one cache key.
     */
    @Override
    public d.c.a.a.d_2 a(d.c.d.p.b_2 req, Uri uri, Object callerContext) {
        return new d.c.a.a.h(rewriteUrl(uri));
    }

    @Override
    public d.c.a.a.d_2 b(d.c.d.p.b_2 req, Object callerContext) {
        d.c.a.a.d_2 postprocessorKey = null;
        String postprocessorName = null;
        // The postprocessor key and class name are filled in only when a postprocessor is set;
        // otherwise both stay null.
        d.c.d.p.d_2 postprocessor = req.o;
        if (postprocessor != null) {
            postprocessorKey = postprocessor.a();
            postprocessorName = postprocessor.getClass().getName();
        }
        return new d.c.d.c.c_2(rewriteUrl(req.b), req.h, req.g,
                postprocessorKey, postprocessorName, callerContext);
    }

    @Override
    public d.c.a.a.d_2 a(d.c.d.p.b_2 req, Object callerContext) {
        return new d.c.d.c.c_2(rewriteUrl(req.b), req.h, req.g, null, null, callerContext);
    }

    @Override
    public d.c.a.a.d_2 c(d.c.d.p.b_2 req, Object callerContext) {
        return a(req, req.b, callerContext);
    }
}
