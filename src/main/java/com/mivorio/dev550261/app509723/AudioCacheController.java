package com.mivorio.dev550261.app509723;

/**
 * The audio cache as the screens hold it; AudioCacheService implements it.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
