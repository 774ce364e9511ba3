package com.weldania.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video as the app passes it around: a YouTube search or account result, a row of the videos
 * table (VideoDao), an item of the play queue. It travels in Intents ("listPlayss",
 * "videoObject", "listRemove"), hence Parcelable.
 *
 * The callers use several names for one value (the API helpers, the DAO and the adapters were
 * written apart). Each group of names below reads and writes one field, so a value set under one
 * name is seen under the others: e.g. an entry loaded from the database (setYoutubeId, setImage,
 * setLinkSdc, setIsSave) shows its thumbnail and cache state in the adapters (getThumbnailUrl,
 * getStatus), and VideoAdapter's reorder (setPosition) is what updateFavorite stores
 * (getFavorite).
 *
 * Strings start as "" and numbers as 0, so unset values never read as null; the rating starts as
 * "none", the value the API uses for "not rated".
 */
public class VideoEntry implements Parcelable {

	/** Number of the videos table's "id" column. Not the YouTube id. */
	private int id = 0;
	/** The YouTube video id (videos.youtubeId). */
	private String videoId = "";
	/** Video title (videos.name). */
	private String title = "";
	/** Channel name shown as the author (videos.singer). */
	private String channelTitle = "";
	/** Thumbnail URL (videos.image). */
	private String thumbnailUrl = "";
	/** Length in seconds. */
	private int duration = 0;
	private long viewCount = 0;
	private int likeCount = 0;
	private int dislikeCount = 0;
	/** Path of the downloaded copy, "" when there is none (videos.linkSDc). */
	private String localPath = "";
	/** 1 when a downloaded copy exists, else 0 (videos.isSave). */
	private int downloadState = 0;
	/** Order value in the favourites list, 0 = not a favourite (videos.favorite). */
	private int favorite = 0;
	/** Order value in the history list, 0 = not in history (videos.history). */
	private int history = 0;
	private String channelId = "";
	/** Id of the item inside an account playlist, needed to remove it (videos.itemId). */
	private String playlistItemId = "";
	/** Local playlist (SongAndPlaylist.playlistId) the entry was read from. */
	private int playlistRowId = 0;
	/** Title chosen by the user, "" for none (no screen sets one yet; AppUtils.getDisplayName reads it). */
	private String customTitle = "";

	// Details of the info screen
	private String description = "";
	private String category = "";
	private String publishedDate = "";
	private String channelThumbnailUrl = "";
	private long subscriberCount = 0;
	private String subscriptionId = "";
	/** The signed-in user's rating: "like", "dislike" or "none". */
	private String myRating = "none";

	// Stream addresses found by the resolvers. The SD stream is the "medium" one to the
	// resolvers and the "low" one to the player: one value under two names.
	private String highQualityUrl = "";
	private String lowQualityUrl = "";

	public VideoEntry() {
	}

	// --- database id

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	// --- YouTube id

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getYoutubeId() {
		return videoId;
	}

	public void setYoutubeId(String youtubeId) {
		this.videoId = youtubeId;
	}

	// --- title

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return title;
	}

	public void setName(String name) {
		this.title = name;
	}

	public String getCustomTitle() {
		return customTitle;
	}

	// --- channel name

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public void setChannelName(String channelName) {
		this.channelTitle = channelName;
	}

	public String getAuthor() {
		return channelTitle;
	}

	public String getSinger() {
		return channelTitle;
	}

	public void setSinger(String singer) {
		this.channelTitle = singer;
	}

	// --- thumbnail

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getThumbnail() {
		return thumbnailUrl;
	}

	public String getImage() {
		return thumbnailUrl;
	}

	public void setImage(String image) {
		this.thumbnailUrl = image;
	}

	// --- duration (seconds)

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	// --- counts

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public long getViews() {
		return viewCount;
	}

	public void setViews(long views) {
		this.viewCount = views;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getLikes() {
		return likeCount;
	}

	public void setLikes(int likes) {
		this.likeCount = likes;
	}

	public int getDislikeCount() {
		return dislikeCount;
	}

	public void setDislikeCount(int dislikeCount) {
		this.dislikeCount = dislikeCount;
	}

	public int getDislikes() {
		return dislikeCount;
	}

	public void setDislikes(int dislikes) {
		this.dislikeCount = dislikes;
	}

	// --- downloaded copy: path

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getLinkSdc() {
		return localPath;
	}

	public void setLinkSdc(String linkSdc) {
		this.localPath = linkSdc;
	}

	// --- downloaded copy: flag

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadState = downloadStatus;
	}

	public void setLocal(int local) {
		this.downloadState = local;
	}

	public void setIsSave(int isSave) {
		this.downloadState = isSave;
	}

	public int getDownloadStatus() {
		return downloadState;
	}

	public int getIsSave() {
		return downloadState;
	}

	public int getStatus() {
		return downloadState;
	}

	public int getCacheState() {
		return downloadState;
	}

	public int getSaveFlag() {
		return downloadState;
	}

	// --- favourites order

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	public int getPosition() {
		return favorite;
	}

	public void setPosition(int position) {
		this.favorite = position;
	}

	// --- history order

	public int getHistory() {
		return history;
	}

	public void setHistory(int history) {
		this.history = history;
	}

	public int getHistoryTime() {
		return history;
	}

	public void setHistoryTime(int historyTime) {
		this.history = historyTime;
	}

	public void setHistoryOrder(int historyOrder) {
		this.history = historyOrder;
	}

	public void setHistoryCount(int historyCount) {
		this.history = historyCount;
	}

	// --- channel

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelThumbnailUrl() {
		return channelThumbnailUrl;
	}

	public void setChannelThumbnail(String channelThumbnail) {
		this.channelThumbnailUrl = channelThumbnail;
	}

	public long getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(long subscriberCount) {
		this.subscriberCount = subscriberCount;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	// --- account playlist item

	public String getPlaylistItemId() {
		return playlistItemId;
	}

	public void setPlaylistItemId(String playlistItemId) {
		this.playlistItemId = playlistItemId;
	}

	public String getItemId() {
		return playlistItemId;
	}

	public void setItemId(String itemId) {
		this.playlistItemId = itemId;
	}

	public int getPlaylistRowId() {
		return playlistRowId;
	}

	public void setPlaylistRowId(int playlistRowId) {
		this.playlistRowId = playlistRowId;
	}

	// --- details

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDateAdded() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	public String getMyRating() {
		return myRating;
	}

	public void setMyRating(String myRating) {
		this.myRating = myRating;
	}

	public String getRating() {
		return myRating;
	}

	// --- streams

	public String getHighQualityUrl() {
		return highQualityUrl;
	}

	public void setHighQualityUrl(String highQualityUrl) {
		this.highQualityUrl = highQualityUrl;
	}

	public String getLowQualityUrl() {
		return lowQualityUrl;
	}

	public void setLowQualityUrl(String lowQualityUrl) {
		this.lowQualityUrl = lowQualityUrl;
	}

	public void setMediumQualityUrl(String mediumQualityUrl) {
		this.lowQualityUrl = mediumQualityUrl;
	}

	// --- Parcelable

	protected VideoEntry(Parcel in) {
		id = in.readInt();
		videoId = in.readString();
		title = in.readString();
		channelTitle = in.readString();
		thumbnailUrl = in.readString();
		duration = in.readInt();
		viewCount = in.readLong();
		likeCount = in.readInt();
		dislikeCount = in.readInt();
		localPath = in.readString();
		downloadState = in.readInt();
		favorite = in.readInt();
		history = in.readInt();
		channelId = in.readString();
		playlistItemId = in.readString();
		playlistRowId = in.readInt();
		customTitle = in.readString();
		description = in.readString();
		category = in.readString();
		publishedDate = in.readString();
		channelThumbnailUrl = in.readString();
		subscriberCount = in.readLong();
		subscriptionId = in.readString();
		myRating = in.readString();
		highQualityUrl = in.readString();
		lowQualityUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(videoId);
		dest.writeString(title);
		dest.writeString(channelTitle);
		dest.writeString(thumbnailUrl);
		dest.writeInt(duration);
		dest.writeLong(viewCount);
		dest.writeInt(likeCount);
		dest.writeInt(dislikeCount);
		dest.writeString(localPath);
		dest.writeInt(downloadState);
		dest.writeInt(favorite);
		dest.writeInt(history);
		dest.writeString(channelId);
		dest.writeString(playlistItemId);
		dest.writeInt(playlistRowId);
		dest.writeString(customTitle);
		dest.writeString(description);
		dest.writeString(category);
		dest.writeString(publishedDate);
		dest.writeString(channelThumbnailUrl);
		dest.writeLong(subscriberCount);
		dest.writeString(subscriptionId);
		dest.writeString(myRating);
		dest.writeString(highQualityUrl);
		dest.writeString(lowQualityUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
		@Override
		public VideoEntry createFromParcel(Parcel in) {
			return new VideoEntry(in);
		}

		@Override
		public VideoEntry[] newArray(int size) {
			return new VideoEntry[size];
		}
	};
}
