/*
 * Builds Fresco image-cache keys from each image URL after swapping its host for cdnHost, so the
 * same path fetched from different ".com" hosts maps to one cache entry. The singleton holds the
 * host. The encoded, bitmap and postprocessed-bitmap key methods all pass the source URI through
 * rewriteUrl before building their keys.
 */
package app.core;

import android.net.Uri;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.cache.BitmapMemoryCacheKey;
import com.facebook.imagepipeline.cache.CacheKeyFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.Postprocessor;

/**
 * Tạo cache key cho ảnh từ URL đã được thay domain bằng cdnHost.
 */
public class CdnRequestFactory implements CacheKeyFactory {
    public String cdnHost;
    public static CdnRequestFactory instance;

    public CdnRequestFactory(String host) {
        this.cdnHost = host;
    }

    /**
     * The first call fixes cdnHost; later arguments are ignored.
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

    @Override
    public CacheKey getEncodedCacheKey(ImageRequest req, Uri uri, Object callerContext) {
        return new SimpleCacheKey(rewriteUrl(uri));
    }

    @Override
    public CacheKey getPostprocessedBitmapCacheKey(ImageRequest req, Object callerContext) {
        // Both stay null without a postprocessor; otherwise the key and class name keep
        // differently processed bitmaps of one source apart.
        CacheKey postprocessorKey = null;
        String postprocessorName = null;
        Postprocessor postprocessor = req.getPostprocessor();
        if (postprocessor != null) {
            postprocessorKey = postprocessor.getPostprocessorCacheKey();
            postprocessorName = postprocessor.getClass().getName();
        }
        return new BitmapMemoryCacheKey(rewriteUrl(req.getSourceUri()), req.getResizeOptions(), req.getRotationOptions(), req.getImageDecodeOptions(),
                postprocessorKey, postprocessorName, callerContext);
    }

    @Override
    public CacheKey getBitmapCacheKey(ImageRequest req, Object callerContext) {
        // Same key as the postprocessed variant, with the postprocessor parts always null.
        return new BitmapMemoryCacheKey(rewriteUrl(req.getSourceUri()), req.getResizeOptions(), req.getRotationOptions(), req.getImageDecodeOptions(), null, null, callerContext);
    }

    @Override
    public CacheKey getEncodedCacheKey(ImageRequest req, Object callerContext) {
        // Falls back to the request's own source URI, so both encoded-key overloads rewrite the
        // host the same way.
        return getEncodedCacheKey(req, req.getSourceUri(), callerContext);
    }
}
