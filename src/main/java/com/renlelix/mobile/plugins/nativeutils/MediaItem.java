/*
 * An abstract playable item: it holds a process-wide index, a media id, a url, a type and a
 * listen-live flag, and declares the playback, seek, audio-interruption and app-lifecycle hooks a
 * subclass must implement.
 */
package com.renlelix.mobile.plugins.nativeutils;

import java.util.concurrent.atomic.AtomicInteger;

abstract class MediaItem {
    private final int index;
    /**
     * A counter shared by every instance. Because incrementAndGet is atomic, the first item gets
     * index 1 and items built concurrently still get distinct indexes. Indexes are never reused.
     */
    private static final AtomicInteger internalCount = new AtomicInteger(0);

    private String mediaId;

    private String url;

    private String type;

    private boolean forListenLive;

    MediaItem() {
        index = internalCount.incrementAndGet();
    }

    int getIndex() {
        return index;
    }

    void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    String getMediaId() {
        return mediaId;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getUrl() {
        return url;
    }

    void setType(String type) {
        this.type = type;
    }

    String getType() {
        return type;
    }

    void setForListenLive(boolean forListenLive) {
        this.forListenLive = forListenLive;
    }

    boolean isForListenLive() {
        return forListenLive;
    }

    public abstract void onAudioResumedForPlayer();

    public abstract void onAudioInterruptedForPlayer();

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void seek(float seek);

    public abstract void destroy();

    public abstract void onAppPause();

    public abstract void onAppResume();
}
