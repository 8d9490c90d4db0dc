/*
 * Enumerates five base-URL keys: content pages, images, video, audio and static images.
 */
package com.melvoto.android.core.config;

public enum ServerConfig {
    ContentPagesBaseUrl,
    ImageBaseUrl,
    VideoBaseUrl,
    AudioBaseUrl,
    StaticImageBaseUrl
}
