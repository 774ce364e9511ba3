/*
 * Shows one video's details, its channel's subscribe state and the user's rating, and lets the
 * user like, dislike, subscribe or unsubscribe. initViews restores the entry, makes the helpers
 * and calls bindViews, which finds the views, registers actionReceiver and runs loadEntry;
 * loadEntry fetches the subscription, the details and the rating on a BackgroundTask and draws
 * them. The like, dislike and subscribe actions are guarded by likePending, dislikePending and
 * subscribing, which ignore repeat taps while a request or a sign-in is outstanding. They are
 * cleared when a rating or subscription request finishes, when the sign-in dialog is declined or
 * when the cancel broadcast arrives. While the user is not connected the flags stay set, so the
 * login-success broadcast can resume the action.
 */
package com.weldania.music.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldania.music.VideoEntry;
import com.weldania.music.helper.AuthConfig;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.helper.YouTubeDataHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.AppUtils;
import com.weldania.music.utils.AvatarLoader;
import com.weldania.music.utils.BackgroundTask;
import com.weldania.music.utils.ImageLoader;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;

public class VideoInfoFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * The video shown; loadEntry replaces it with the filled copy, and the reload.info.root
	 * broadcast replaces it outright.
	 */
	private VideoEntry entry;
	private TextView nameText, viewsText, likesText, dislikesText, channelText,
			subscribedText, categoryText, dateAddedText, infoText;
	private ImageView thumbView, channelAvatar, likeButton,dislikeButton;
	private MusicHelper entryHelper;
	private ProgressBar progressBar;
	private ScrollView scrollView;
	private ImageLoader imageLoader;
	private AvatarLoader avatarLoader;
	/**
	 * Set only at the end of initViews; showEntry draws nothing before then.
	 */
	private boolean viewCreated = false;
	private Button subscribeButton;
	private YouTubeDataHelper subscriptionHelper;
	/**
	 * subscribed mirrors the subscribe button through setSubscribed; signedIn is read once in
	 * bindViews and only decides whether a login success reloads the entry.
	 */
	private boolean subscribed, subscribing = false, likePending = false,
			dislikePending = false, signedIn;
	private AppPreferences accountChecker;
	private BackgroundTask entryTask;
	/**
	 * Keeps the fragment in step with account and player events: a new subscription state, a new
	 * video, a cancelled sign-in and a finished login.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ase.intent.reload.subscription.account")) {
				subscribed = intent.getBooleanExtra("isSubscribeKey", false);
				subscribing = false;
				setSubscribed(subscribed);
			} else if (action.equals("ase.intent.reload.info.root")) {
				subscribing = false;
				entry = intent.getParcelableExtra("videoObject");
				loadEntry();
			} else if (action.equals("ase.intent.canceel.signin.account")) {
				subscribing = false;
				likePending = false;
				dislikePending = false;
			} else if (action.equals(AuthConfig.LOGIN_SUCCESS_ACTION)) {
				// A login that finishes while a subscribe is waiting runs the subscribe flow now;
				// waiting likes and dislikes run later from loadEntry's onMainThread.
				if (subscribing)
					onSubscribeClicked();
				// Reloads only when the fragment started signed out, so the rating and
				// subscription are fetched again for the account.
				if (signedIn == false)
					loadEntry();
			}
		}
	};
	private LinearLayout likeLayout, dislikeLayout;

	
	/** Used when the system re-creates the fragment: initViews takes the video from the arguments. */
	public VideoInfoFragment() {
	}

	/**
	 * Also stores the entry in the arguments under "entry", which initViews reads back when the
	 * system re-creates the fragment.
	 */
	public VideoInfoFragment(VideoEntry entry) {
		this.entry = entry;
		Bundle arguments = new Bundle();
		arguments.putParcelable("entry", entry);
		setArguments(arguments);
	}

	/** The video shown: it follows the song through reload.info.root. */
	public VideoEntry getEntry() {
		return entry;
	}

	/**
	 * Finds the views before registering the receiver and calling loadEntry, because both use
	 * progressBar, scrollView and the subscribe button set up here.
	 */
	private void bindViews(View v) {
		scrollView = (ScrollView) v.findViewById(R.id.scrollView);
		scrollView.setVisibility(View.GONE);
		likeLayout = (LinearLayout) v.findViewById(R.id.layoutLike);
		dislikeLayout = (LinearLayout) v.findViewById(R.id.layoutDislike);
		nameText = (TextView) v.findViewById(R.id.tvNameVideo);
		viewsText = (TextView) v.findViewById(R.id.tvViews);
		likesText = (TextView) v.findViewById(R.id.tvLikes);
		dislikesText = (TextView) v.findViewById(R.id.tvDislikes);
		channelText = (TextView) v.findViewById(R.id.tvChannel);
		subscribedText = (TextView) v.findViewById(R.id.tvSubscribed);
		infoText = (TextView) v.findViewById(R.id.tvInfomation);
		categoryText = (TextView) v.findViewById(R.id.tvCategory);
		dateAddedText = (TextView) v.findViewById(R.id.tvDateAdded);

		likeButton = (ImageView) v.findViewById(R.id.btLike);
		dislikeButton = (ImageView) v.findViewById(R.id.btDislike);

		thumbView = (ImageView) v.findViewById(R.id.imgThumb);
		channelAvatar = (ImageView) v.findViewById(R.id.circularImageView);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		subscribeButton = (Button) v.findViewById(R.id.btSubscribe);
		subscribeButton.setOnClickListener(this);
		
		dislikeLayout.setOnClickListener(this);
		likeLayout.setOnClickListener(this);

		accountChecker = new AppPreferences(activity);
		// Read once here; the click handlers check accountChecker.isConnected() again on every
		// tap.
		signedIn = accountChecker.isConnected();
		registerActions();
		loadEntry();
	}

	/**
	 * Hides the details behind the progress bar, then fetches in the background and redraws on the
	 * main thread. Pending like or dislike actions are run after the new entry is shown.
	 */
	public void loadEntry() {
		progressBar.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		// Loads the video asked for now; a load still running for an earlier one is cancelled, so
		// its result never replaces this one.
		final VideoEntry video = entry;
		if (entryTask != null)
			entryTask.cancel();
		entryTask = new BackgroundTask(activity) {
			private boolean videoSubscribed;
			private VideoEntry filled = video;

			@Override
			protected void doInBackground() {
				// The three calls run in order on the worker: checkSubscription uses the video as
				// asked, fillVideoInfo returns the filled copy, and getRatingVideos is given that
				// copy, whose rating showRating later reads.
				videoSubscribed = subscriptionHelper.checkSubscription(video);
				filled = entryHelper.fillVideoInfo(activity, video);
				subscriptionHelper.getRatingVideos(filled);
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				// subscribed and entry are replaced only here, on the main thread, together with
				// the redraw.
				subscribed = videoSubscribed;
				entry = filled;
				showEntry(entry);
				setSubscribed(subscribed);
				// A like or dislike started before sign-in is still pending here and runs against
				// the newly loaded entry.
				if (likePending)
					likeVideo(entry);
				if (dislikePending)
					dislikeVideo(entry);
			}
		};
		entryTask.start();
	}

	/**
	 * Swaps the progress bar for the scroll view and fills every view from the given entry; counts
	 * go through TimeUtils.formatNumber.
	 */
	private void showEntry(VideoEntry entry) {
		if (!viewCreated)
			return;
		progressBar.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		imageLoader.displayImage(entry.getThumbnailUrl(), thumbView);
		avatarLoader.displayImage(entry.getChannelThumbnailUrl(), channelAvatar);
		nameText.setText("" + entry.getTitle());
		viewsText.setText("Views : " + TimeUtils.formatNumber(entry.getViewCount()));
		likesText.setText("" + TimeUtils.formatNumber(entry.getLikeCount()));
		dislikesText.setText("" + TimeUtils.formatNumber(entry.getDislikeCount()));
		channelText.setText("" + entry.getChannelTitle());
		subscribedText.setText(TimeUtils.formatNumber(entry.getSubscriberCount())
				+ " subscribers");
		infoText.setText("" + entry.getDescription());
		categoryText.setText("" + entry.getCategory());
		dateAddedText.setText("" + entry.getDateAdded());
		showRating(entry.getRating());
	}

	/**
	 * Any rating other than "none", "like" or "dislike" leaves both buttons as they were.
	 */
	private void showRating(String rating) {
		if (rating.equals("none")) {
			likeButton.setSelected(false);
			dislikeButton.setSelected(false);
		}
		else if (rating.equals("like")) {
			likeButton.setSelected(true);
			dislikeButton.setSelected(false);
		} else if (rating.equals("dislike")) {
			likeButton.setSelected(false);
			dislikeButton.setSelected(true);
		}
	}

	@Override
	protected void initViews(View v) {
		// An entry from the constructor takes precedence; the arguments are read only when the
		// fragment was re-created without one.
		if (entry == null)
			entry = getArguments().getParcelable("entry");
		entryHelper = new MusicHelper(activity);
		// An existing subscription helper is kept; the other helpers are made again each time.
		if (subscriptionHelper == null)
			subscriptionHelper = new YouTubeDataHelper(activity);
		imageLoader = new ImageLoader(activity);
		avatarLoader = new AvatarLoader(activity);
		bindViews(v);
		viewCreated = true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.child_info_layout;
	}

	/**
	 * Not subscribed subscribes at once; subscribed asks for confirmation first.
	 */
	private void onSubscribeClicked() {
		if (!subscribed)
			subscribe(entry);
		else
			confirmUnsubscribe(entry);
	}

	@Override
	public void onClick(View v) {
		// Each action sets its flag before the connection check, so a second tap is ignored while
		// the first is pending, and when not connected the flag stays set through the sign-in
		// dialog.
		switch (v.getId()) {
		case R.id.layoutLike:
			if (!likePending) {
				likePending = true;
				if(accountChecker.isConnected()) { likeVideo(entry); }					
				else showSignInDialog();
			}
			break;
		case R.id.layoutDislike:
			if (!dislikePending) {
				dislikePending = true;
				if(accountChecker.isConnected()) { dislikeVideo(entry); }			
				else showSignInDialog();
			}
			break;
		case R.id.btSubscribe:
			if (!subscribing) {
				subscribing = true;
				if (accountChecker.isConnected()) {
					onSubscribeClicked();
				} else {
					showSignInDialog();
				}
			}
			break;
		}

	}
	
	/**
	 * Yes sends the sign-in broadcast and leaves the flags set for the login-success action; No
	 * clears all three flags. setCancelable(false) means one of the two buttons has to be chosen.
	 */
	public void showSignInDialog() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification")
		.setMessage("Please signin google account!")
		.setCancelable(false)
		.setPositiveButton(getActivity().getResources().getString(R.string.yes) ,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.sendBroadcast(new Intent("ase.intent.signin.account"));											
			}
		})
		.setNegativeButton(getActivity().getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				subscribing = false;
				likePending = false;
				dislikePending = false;
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void registerActions() {
		// ACTION_TIME_TICK matches no branch in actionReceiver, so those broadcasts do nothing.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction("ase.intent.reload.subscription.account");
		filter.addAction("ase.intent.reload.info.root");
		filter.addAction(AuthConfig.LOGIN_SUCCESS_ACTION);
		filter.addAction("ase.intent.canceel.signin.account");
		getActivity().registerReceiver(actionReceiver, filter);
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(actionReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Updates both the flag and the button image; it is called with the results of loadEntry, the
	 * subscription broadcast, subscribe and unsubscribe.
	 */
	private void setSubscribed(boolean sub) {
		subscribed = sub;
		if (sub) {
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
		} else {
			subscribeButton
					.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}
	}

	/**
	 * Only a success marks the channel subscribed; a failure shows a toast and leaves the state
	 * alone. subscribing is cleared either way.
	 */
	private void subscribe(final VideoEntry entry) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = subscriptionHelper.subscribe(entry);
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				progressBar.setVisibility(View.GONE);
				if (success) {
					AppUtils.showToast(activity, "Subscribed");
					setSubscribed(success);
				}else {
					AppUtils.showToast(activity, "Subscribe failed");
				}
				subscribing = false;
			}
		}.start();
	}

	public void confirmUnsubscribe(final VideoEntry channel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification")
		.setMessage("You want Unsubscribe this channel?")
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						unsubscribe(channel);
					}
				})
				.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	/**
	 * Uses the subscription id held by the entry, as filled by loadEntry. On success
	 * setSubscribed(!success) passes false; a failure leaves the button as it was.
	 */
	private void unsubscribe(final VideoEntry video) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = subscriptionHelper.unsubscribe(video.getSubscriptionId());
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				progressBar.setVisibility(View.GONE);
				if (success) {
					AppUtils.showToast(activity, "Unsubscribe");
					setSubscribed(!success);
				}
				else {
					AppUtils.showToast(activity, "Fail. Please try again!");
				}
				subscribing = false;
			}
		}.start();
	}

	/**
	 * likePending is cleared whether or not the request succeeds, so the user can tap again; only
	 * a success redraws the counts.
	 */
	private void likeVideo(final VideoEntry video) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = subscriptionHelper.rateLike(video);
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				progressBar.setVisibility(View.GONE);
				likePending = false;
				if (success) {
					refreshCounts();
				}
			
			}
		}.start();
	}

	/**
	 * Mirrors likeVideo: dislikePending is always cleared, and only a success redraws.
	 */
	private void dislikeVideo(final VideoEntry video) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = subscriptionHelper.rateDislike(video);
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				progressBar.setVisibility(View.GONE);
				dislikePending = false;
				if (success) {
					refreshCounts();
				}				
			}
		}.start();
	}

	/**
	 * Redraws the counts and rating from the entry field as it stands, without fetching it again.
	 */
	private void refreshCounts() {
		likesText.setText("" + TimeUtils.formatNumber(entry.getLikeCount()));
		dislikesText.setText("" + TimeUtils.formatNumber(entry.getDislikeCount()));
		showRating(entry.getRating());
	}

}
