package com.weldania.music.helper;

/**
 * One playable stream found by MusicHelper.getVideoUrls / getVideoUrlsFallback: its quality and
 * its address. AppUtils.resolveStreams copies the address into the VideoEntry field of that
 * quality.
 */
public class YoutubeVideo {

	private final MusicHelper.Quality quality;
	private final String url;

	public YoutubeVideo(MusicHelper.Quality quality, String url) {
		this.quality = quality;
		this.url = url;
	}

	public MusicHelper.Quality getQuality() {
		return quality;
	}

	public String getUrl() {
		return url;
	}
}
