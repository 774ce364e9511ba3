/*
 * Plays a playlist of video entries through one MediaPlayer inside an Android service that clients
 * can bind to or start. playAt chooses the entry and calls preparePlayer, which builds a new
 * player. The player gets a local file under a "/WonTubeVideo/" path, or a stream URL for the
 * chosen quality. If no URL is stored, loadVideo and loadVideoWithRetry resolve one on worker
 * threads and call preparePlayer again. MediaPlayer callbacks update the shared state field, the
 * one-second progress ticks and the "ase.intent..." broadcasts. A receiver registered in
 * initialize maps incoming actions onto the same methods, so initialize must run first.
 */
package com.weldania.music.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.weldania.music.VideoEntry;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Every player built in preparePlayer gets this service as all seven listeners, so the callbacks
 * below always refer to the current player.
 */
public class IMusicMusicPlayer extends Service implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Created in initialize, so it stays null until the service has been bound or started.
     */
    private PlaybackNotifier notificationHelper;
    /**
     * Null after releasePlayer; each preparePlayer call replaces it with a new instance.
     */
    private MediaPlayer player;
    /**
     * Display target, applied to each new player in preparePlayer and to the current one in
     * setSurfaceHolder; while it is null, progress ticks also broadcast update.surfaceview.
     */
    private SurfaceHolder surfaceHolder;
    private AppPreferences settings;
    /**
     * Fetched again from VideoCacher.getInstance before each use, so this only holds the last
     * instance obtained.
     */
    private VideoCacher downloader;
    private VideoRepository videoRepository;
    /**
     * Latest stream-resolution thread. preparePlayer, resetPlayer and playAt interrupt it, and the
     * loaders check that flag before touching the player.
     */
    private Thread loaderThread;
    private LocalBinder binder = new LocalBinder();
    /**
     * Replaced wholesale by setPlaylist or by the item.clickplay extra. playNext, playPrevious and
     * getCurrentEntry check it for null.
     */
    private List<VideoEntry> playlist = new ArrayList<>();
    /**
     * Position of currentEntry in playlist; playAt brings out-of-range values back into range.
     */
    private int currentIndex = 0;
    /**
     * Tracked by hand because MediaPlayer does not report its state. isActive, getDuration,
     * getCurrentPosition and the notification read it, and END means no player exists.
     */
    private PlayerState state = PlayerState.END;
    /**
     * Kept in step with qualityIndex by the play.sd and play.hd handlers: High goes with 1, Low
     * with 0, and the initial values agree.
     */
    private MusicHelper.Quality quality = MusicHelper.Quality.High;
    private Random random = new Random();
    private boolean receiverRegistered = false;
    /**
     * playAt may swap this for the repository's stored record, which carries the local file path.
     */
    private VideoEntry currentEntry = new VideoEntry();
    String streamUrl = "";
    private int qualityIndex = 1;
    /**
     * Entry whose stream resolution failed; scheduleStallCheck compares the playing entry against
     * it.
     */
    private VideoEntry lastEntry = new VideoEntry();
    /**
     * Created on the thread that builds the service; only the progress-tick runnables are posted
     * to it, which is why stopProgressUpdates can clear it entirely.
     */
    private Handler handler = new Handler();
    /**
     * Guards against starting a second self-reposting chain of progress ticks.
     */
    private boolean progressTicking = false;
    /**
     * Last known playback position in ms. onPlayerReady seeks a newly prepared player to it, so
     * only playAt resets it to 0.
     */
    private int seekPosition = 0;
    /**
     * Set when the entry plays from a local file; both quality-switch actions are refused while it
     * is true.
     */
    private boolean videoSwitchLocked = false;
    /**
     * Monitor shared by the waiting thread in setSurfaceHolder and by notifyWaiters.
     */
    private Object lock = new Object();


    /**
     * Runs initialize on every bind; the receiverRegistered flag keeps repeat calls from
     * registering the receiver twice.
     */
    @Override
    public IBinder onBind(Intent intent) {
        initialize();
        return binder;
    }

    /**
     * No bounds check here; playAt wraps out-of-range indices.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Runs after a loader broadcasts null.rep. Five seconds later, if the entry still playing has
     * the same YouTube id as the one that failed, it reports internet.error and skips ahead. If
     * the user moved on meanwhile, the ids differ and nothing happens.
     */
    private void scheduleStallCheck() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentEntry.getYoutubeId().equals(getLastEntry().getYoutubeId())) {
                    sendBroadcast(new Intent("ase.intent.internet.error"));
                    playNext();
                }
            }
        }, 5000);
    }

    /**
     * Creates the helpers and registers the command receiver; onBind and onStartCommand both call
     * it, so it may run many times.
     */
    private void initialize() {

        notificationHelper = new PlaybackNotifier(this);

        settings = new AppPreferences(getApplicationContext());
        videoRepository = new VideoRepository(getApplicationContext());
        // Register a receiver for playback control intents
        if (!receiverRegistered) {
            IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction("ase.intent.play.next");
            commandFilter.addAction("ase.intent.play.back");
            commandFilter.addAction("ase.intent.play.sd");
            commandFilter.addAction("ase.intent.play.hd");
            commandFilter.addAction("ase.intent.play.first");
            commandFilter.addAction("ase.intent.send.pause.play");
            commandFilter.addAction("ase.intent.send.pause.close");
            commandFilter.addAction("ase.intent.reset.error");
            commandFilter.addAction("ase.intent.null.rep");
            commandFilter.addAction("ase.intent.item.clickplay");
            commandFilter.addAction("ase.intent.play.this");
            commandFilter.addAction("ase.intent.video.successed");
            commandFilter.addAction("ase.intent.send.currenttime");
            // The flags argument exists from API 33. NOT_EXPORTED keeps broadcasts from other apps
            // out of this receiver; below it, the app's signature permission does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(commandReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(commandReceiver, commandFilter, "com.player.media.video.permission.CONTROL", null);
            }
            // Reset to false in onDestroy, so a recreated service instance registers again.
            receiverRegistered = true;
        }

    }

    /**
     * START_STICKY asks the system to recreate the service after killing it for memory.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialize();

        return START_STICKY;
    }

    /**
     * Stops caching and unregisters the receiver; releasing the player is left to shutdown or
     * resetPlayer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        downloader = VideoCacher.getInstance(getApplicationContext());
        downloader.setRunning(false);

        if (receiverRegistered) {
            unregisterReceiver(commandReceiver);
            receiverRegistered = false;
        }

    }

    /**
     * Releases the player before stopSelf so no MediaPlayer outlives the service's use.
     */
    public void shutdown() {
        releasePlayer();
        stopSelf();
    }

    /**
     * Frees the player, stops caching and interrupts any loader, but keeps the playlist and
     * current entry.
     */
    public void resetPlayer() {
        releasePlayer();
        downloader = VideoCacher.getInstance(getApplicationContext());
        downloader.setRunning(false);

        if (loaderThread != null) {
            loaderThread.interrupt();
        }
    }

    /**
     * Interrupts the loader first, so a late loader for an older entry returns instead of
     * rebuilding over this player. The player is then released and, for an entry without a YouTube
     * id, onError reports the failure. Otherwise a fresh IDLE player gets a local file or the
     * resolved URL. If no URL exists, loadVideo leaves the player without data until the loader
     * calls back here. seekPosition is not touched, so the rebuilt player resumes at the last
     * ticked position.
     */
    private void preparePlayer() {
        if (loaderThread != null) {
            loaderThread.interrupt();
        }
        releasePlayer();

        if (currentEntry != null) {
            if (TextUtils.isEmpty(currentEntry.getYoutubeId())) {
                onError(player, 0, 0);
                Toast.makeText(getApplicationContext(),
                        "Link url is broken. Please, watch another video.",
                        Toast.LENGTH_SHORT).show();
            } else {
                player = new MediaPlayer();
                state = PlayerState.IDLE;
                // Runs after state is set to IDLE, because updateLooping skips the ERROR state.
                updateLooping();

                player.setOnCompletionListener(this);
                player.setOnBufferingUpdateListener(this);
                player.setOnPreparedListener(this);
                player.setOnErrorListener(this);
                player.setOnInfoListener(this);
                player.setOnSeekCompleteListener(this);
                player.setOnVideoSizeChangedListener(this);

                // Without a holder the player plays audio only until setSurfaceHolder supplies
                // one.
                if (surfaceHolder != null) {
                    try {
                        player.setDisplay(surfaceHolder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    String path = currentEntry.getLocalPath();
                    // The file is used only if its path has the "/WonTubeVideo/" segment and it
                    // still exists on disk; otherwise it falls back to streaming.
                    if (path.contains("/WonTubeVideo/") && isLocalFile(path)) {
                        player.setDataSource(path);
                        player.prepareAsync();
                    } else {
                        String urlLinkStream = resolveStreamUrl();
                        if (TextUtils.isEmpty(urlLinkStream)) {
                            // Resolution continues on a background thread, and that thread calls
                            // preparePlayer again once URLs are found.
                            loadVideo(currentEntry);
                        } else {
                            player.setDataSource(this, Uri.parse(urlLinkStream));
                            player.prepareAsync();
                        }
                    }
                    // Sent on every path, including the one where loading is still pending in
                    // loadVideo.
                    sendBroadcast(new Intent("ase.intent.play.loading"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks existence only, not readability.
     */
    public boolean isLocalFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries the URL for the current quality first. If that is empty, qualityIndex 1 takes the high
     * URL, or the low one when high is empty, and resets quality to High; any other index takes
     * the low URL and sets Low. Example: index 1, high "", low "u" returns "u". Index 0 with an
     * empty low URL returns "", so preparePlayer starts loadVideo.
     */
    private String resolveStreamUrl() {
        String urlLinkStream = "";

        VideoEntry entry = getCurrentEntry();

        if (entry != null) {
            urlLinkStream = getUrlForQuality(quality);

            if (TextUtils.isEmpty(urlLinkStream)) {
                if (getQualityIndex() == 1) {

                    if (TextUtils.isEmpty(entry.getHighQualityUrl())) {
                        urlLinkStream = entry.getLowQualityUrl();
                    } else {
                        urlLinkStream = entry.getHighQualityUrl();
                    }

                    this.quality = MusicHelper.Quality.High;
                    setQuality(MusicHelper.Quality.High);

                } else {
                    if (TextUtils.isEmpty(entry.getHighQualityUrl())) {
                        urlLinkStream = entry.getLowQualityUrl();
                    } else {
                        urlLinkStream = entry.getLowQualityUrl();
                    }

                    this.quality = MusicHelper.Quality.Low;
                    setQuality(MusicHelper.Quality.Low);
                }
            }

        }

        return urlLinkStream;
    }

    /**
     * Selects by the quality field; Medium and Low both map to the low-quality URL.
     */
    private String getUrlForQuality(MusicHelper.Quality quality) {
        String result = "";
        VideoEntry entry = getCurrentEntry();
        switch (this.quality) {
            case High:
                result = entry.getHighQualityUrl();
                break;
            case Medium:
            case Low:
                result = entry.getLowQualityUrl();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * On a worker thread, AppUtils.resolveStreams is checked first. On success, a candidate URL
     * without the substring "signature" sends the entry to loadVideoWithRetry. A URL containing it
     * leads to preparePlayer and, when settings.getDownUp() is 1, to caching. On failure it
     * retries online if the network is connected; otherwise it records the entry and broadcasts
     * null.rep.
     */
    private void loadVideo(final VideoEntry entry) {

        loaderThread = new Thread(new Runnable() {

            @Override
            public void run() {

                if (AppUtils.resolveStreams(getApplicationContext(), entry)) {

                    // A loader interrupted meanwhile (another song, a rebuilt player) leaves the
                    // player and the caching to the one that replaced it.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // Drops the finished thread's reference unless the thread stored there has
                    // been interrupted.
                    if (loaderThread != null && !loaderThread.isInterrupted()) {
                        loaderThread = null;
                    }


                    if (getQualityIndex() == 1) {
                        // Same preference as resolveStreamUrl for index 1: the high URL, or the
                        // low one when high is empty.
                        if (!(TextUtils.isEmpty(entry.getHighQualityUrl()) ? entry.getLowQualityUrl() : entry.getHighQualityUrl()).contains("signature")) {
                            loadVideoWithRetry(entry);
                        } else {

                            preparePlayer();
                            if (settings.getDownUp() == 1) {
                                downloader = VideoCacher.getInstance(getApplicationContext());
                                downloader.startCaching(entry);
                            }


                        }

                    } else {

                        // Index 0 only checks the low-quality URL.
                        if (!entry.getLowQualityUrl().contains("signature")) {
                            loadVideoWithRetry(entry);
                        } else {

                            preparePlayer();
                            if (settings.getDownUp() == 1) {
                                downloader = VideoCacher.getInstance(getApplicationContext());
                                downloader.startCaching(entry);
                            }


                        }

                    }


                } else {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (loaderThread != null && !loaderThread.isInterrupted()) {
                        loaderThread = null;
                    }

                    if (AppUtils.isNetworkConnected(getApplicationContext())) {

                        loadVideoWithRetry(entry);

                    } else {
                        // Recording the entry lets scheduleStallCheck, started by the null.rep
                        // receiver, recognise that it is still stuck.
                        setLastEntry(entry);
                        sendBroadcast(new Intent("ase.intent.null.rep"));
                    }

                }
            }
        });
        loaderThread.start();
    }


    public VideoEntry getLastEntry() {
        return lastEntry;
    }

    public void setLastEntry(VideoEntry entry) {
        this.lastEntry = entry;
    }

    /**
     * Releases the player, stops caching and clears both URLs so stale links cannot be reused,
     * then resolves online on a new thread. A result without "signature" retries by recursion,
     * counted in errorRetryCount. Example from 0: attempts raise it to 1, 2, 3 and retry, and the
     * fourth bad result raises it to 4, sends feedback and resets it. That makes four online
     * attempts at most. A failed resolution does not retry; it broadcasts null.rep.
     */
    private void loadVideoWithRetry(final VideoEntry entry) {

        releasePlayer();
        downloader = VideoCacher.getInstance(getApplicationContext());
        downloader.setRunning(false);
        entry.setHighQualityUrl("");
        entry.setLowQualityUrl("");

        loaderThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (AppUtils.resolveStreamsOnline(getApplicationContext(), entry)) {

                    // A loader interrupted meanwhile (another song, a rebuilt player) leaves the
                    // player and the caching to the one that replaced it.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (loaderThread != null && !loaderThread.isInterrupted()) {
                        loaderThread = null;
                    }


                    if (getQualityIndex() == 1) {
                        if (!(TextUtils.isEmpty(entry.getHighQualityUrl()) ? entry.getLowQualityUrl() : entry.getHighQualityUrl()).contains("signature")) {

                            errorRetryCount++;
                            if (errorRetryCount <= 3) {
                                loadVideoWithRetry(entry);
                            } else {
                                sendBroadcast(new Intent("ase.intent.feedback"));
                                errorRetryCount = 0;
                            }

                        } else {

                            preparePlayer();

                            if (settings.getDownUp() == 1) {
                                downloader = VideoCacher.getInstance(getApplicationContext());
                                downloader.startCaching(entry);
                            }

                        }

                    } else {

                        if (!entry.getLowQualityUrl().contains("signature")) {

                            errorRetryCount++;
                            if (errorRetryCount <= 3) {
                                loadVideoWithRetry(entry);
                            } else {
                                sendBroadcast(new Intent("ase.intent.feedback"));
                                errorRetryCount = 0;
                            }
                        } else {

                            preparePlayer();

                            if (settings.getDownUp() == 1) {
                                downloader = VideoCacher.getInstance(getApplicationContext());
                                downloader.startCaching(entry);
                            }

                        }

                    }


                } else {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (loaderThread != null && !loaderThread.isInterrupted()) {
                        loaderThread = null;
                    }

                    setLastEntry(entry);

                    sendBroadcast(new Intent("ase.intent.null.rep"));
                }

            }
        });
        loaderThread.start();

    }

    /**
     * Each tick reposts itself while playing or buffering and while progressTicking is set,
     * storing the position and asking listeners to refresh the seek bar. Once the state leaves
     * STARTED and LOADING_MORE, the chain ends without reposting.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((getState() == PlayerState.STARTED || getState() == PlayerState.LOADING_MORE) && progressTicking) {
                    seekPosition = getCurrentPosition();
                    scheduleProgressUpdate();
                    sendBroadcast(new Intent("ase.intent.update.seekbar"));

                    if (surfaceHolder == null) {
                        sendBroadcast(new Intent("ase.intent.update.surfaceview"));
                    }
                }
            }
        }, 1000);
    }

    /**
     * Counts online re-resolutions of one entry; playAt and the give-up branch reset it to 0.
     */
    int errorRetryCount = 0;

    /**
     * Rebuilds the player for the current entry and then asks for a seek to time in
     * milliseconds. Nothing happens without an existing player.
     */
    private void retryAt(int time) {
        // The reset.error receiver supplies time from its isTime extra.
        if (player != null && getCurrentEntry() != null) {
            preparePlayer();
            seekTo(time);
        }
    }

    /**
     * The first tick fires 1000 ms later, not immediately.
     */
    private void startProgressUpdates() {
        if (!progressTicking) {
            progressTicking = true;
            scheduleProgressUpdate();
        }
    }

    /**
     * Clearing every callback is enough because only progress ticks use this handler; clearing the
     * flag lets startProgressUpdates begin a new chain.
     */
    private void stopProgressUpdates() {
        handler.removeCallbacksAndMessages(null);
        progressTicking = false;
    }

    /**
     * Needs a player in an active state. start runs on a new thread while state becomes STARTED at
     * once, so ticks and the notification begin before start returns. Returns true even when the
     * player was already playing, and screen.on is broadcast in every case.
     */
    public boolean startPlayback() {
        sendBroadcast(new Intent("ase.intent.screen.on"));
        boolean result = false;
        if (player != null && isActive()) {
            if (!player.isPlaying()) {
                Thread startPlay = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        player.start();
                        sendBroadcast(new Intent("ase.intent.reload.control"));
                    }
                });
                startPlay.start();
            }
            state = PlayerState.STARTED;
            startProgressUpdates();
            if (notificationEnabled) {
                updateNotification();
            }
            result = true;
        }

        return result;
    }

    /**
     * Ticks stop and screen.off is sent even when nothing is paused. A pause only happens from
     * STARTED or LOADING_MORE, and state becomes PAUSED before the worker thread calls pause.
     */
    public boolean pausePlayback() {
        sendBroadcast(new Intent("ase.intent.screen.off"));
        stopProgressUpdates();
        boolean result = false;
        if ((state == PlayerState.STARTED || state == PlayerState.LOADING_MORE) && player != null) {
            state = PlayerState.PAUSED;

            Thread pausePlay = new Thread(new Runnable() {
                @Override
                public void run() {
                    player.pause();
                    sendBroadcast(new Intent("ase.intent.reload.control"));
                }
            });
            pausePlay.start();

            if (notificationEnabled) {
                updateNotification();
            }
            result = true;
        }
        return result;
    }

    /**
     * Chooses by the MediaPlayer's own isPlaying rather than by the tracked state.
     */
    public void togglePlayPause() {
        if (player != null && isActive()) {
            if (player.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }

        }
    }

    /**
     * Loops only for repeat one without shuffle. preparePlayer sets it for a new player, and a
     * repeat or shuffle change sets it again, so the mode picked also holds at the end of the
     * video that is playing.
     */
    public void updateLooping() {
        // MediaPlayer rejects setLooping in its Error state, so the tracked ERROR state skips the
        // call.
        if (player != null && state != PlayerState.ERROR) {
            player.setLooping(settings.getRepeat() == 1 && !settings.isRandom());
        }
    }

    /**
     * Calling it again does nothing; state becomes END only when a player existed.
     */
    public void releasePlayer() {
        stopProgressUpdates();
        if (player != null) {
            player.release();
            player = null;
            state = PlayerState.END;
        }
    }

    /**
     * Storing seekPosition first means a rebuild before the seek finishes still resumes there. The
     * thread marks LOADING_MORE and stops ticks, and onSeekComplete sets STARTED again and
     * restarts them.
     */
    public void seekTo(final int position) {
        if (player != null && isActive()) {
            seekPosition = position;

            Thread seekThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    state = PlayerState.LOADING_MORE;
                    player.seekTo(position);
                    stopProgressUpdates();
                }
            });
            seekThread.start();
        }
    }

    /**
     * -1 means no duration is available. PREPARED counts here but not in getCurrentPosition, which
     * returns 0 in that state.
     */
    public int getDuration() {
        int duration = -1;
        if (player != null && (state == PlayerState.PAUSED || state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.LOADING_MORE)) {
            duration = player.getDuration();
        }
        return duration;
    }

    public int getCurrentPosition() {
        int result = 0;
        if (player != null && (state == PlayerState.PAUSED || state == PlayerState.STARTED || state == PlayerState.LOADING_MORE)) {
            result = player.getCurrentPosition();
        }
        return result;
    }

    public boolean isVideoSwitchLocked() {
        return videoSwitchLocked;
    }

    /**
     * Resets the retry counters, unlocks quality switching, stops caching and interrupts the
     * loader before choosing. With 5 items, 5 or 7 wrap to 0 and -1 wraps to 4; each wrap calls
     * playAt again with a valid index. A valid index loads the entry, preferring the stored
     * repository record, and rebuilds the player from position 0. Local files also force
     * qualityIndex 1 and full bars.
     */
    public void playAt(int index) {

        playRetries = 0;
        videoSwitchLocked = false;
        errorRetryCount = 0;

        downloader = VideoCacher.getInstance(getApplicationContext());
        downloader.setRunning(false);

        if (loaderThread != null && !loaderThread.isInterrupted()) {
            loaderThread.interrupt();
        }

        // An empty list has no entry to play: each branch below would call playAt again.
        if (playlist.isEmpty())
            return;
        if (index > playlist.size()) {
            currentIndex = 0;
            playAt(currentIndex);
        } else if (index < 0) {
            currentIndex = playlist.size() - 1;
            playAt(currentIndex);
        } else if (index == playlist.size()) {
            setCurrentIndex(0);
            playAt(0);
        } else {
            currentEntry = playlist.get(index);
            currentIndex = index;

            // The stored record carries the local path that preparePlayer checks for a saved file.
            if (videoRepository.hasVideo(currentEntry.getYoutubeId())) {
                currentEntry = videoRepository.getVideoByYoutubeId(currentEntry
                        .getYoutubeId());
            }

            stopProgressUpdates();
            seekPosition = 0;
            state = PlayerState.IDLE;
            preparePlayer();

            Intent infoIntent = new Intent("ase.intent.send.infovideo");
            infoIntent.putExtra("name_video", currentEntry.getTitle());
            infoIntent.putExtra("position", index);
            infoIntent.putExtra("youtubeId", currentEntry.getYoutubeId());
            sendBroadcast(infoIntent);

            // Local files report 100 here themselves, because onBufferingUpdate only forwards
            // values from 1 to 99.
            if (currentEntry.getLocalPath().contains("/WonTubeVideo/")) {
                setQualityIndex(1);

                Intent seekbarUpdate = new Intent("ase.intent.seekbar.update");
                seekbarUpdate.putExtra("percen", 100);
                sendBroadcast(seekbarUpdate);

                Intent bufferUpdate = new Intent("ase.intent.buffer.update");
                bufferUpdate.putExtra("percen", 100);
                sendBroadcast(bufferUpdate);
                videoSwitchLocked = true;
            }

            if (notificationEnabled) {
                updateNotification();
            }
        }
    }

    /**
     * Shuffle picks any index, possibly the same one again. In order, the last item leads to
     * playAt(size), which wraps to 0.
     */
    public void playNext() {
        if (playlist != null && playlist.size() > 0) {
            if (settings.isRandom()) {
                currentIndex = random.nextInt(playlist.size());
                playAt(currentIndex);
            } else {
                playAt(currentIndex + 1);
            }


        }
    }

    /**
     * In order, index 0 leads to playAt(-1), which wraps to the last item.
     */
    public void playPrevious() {
        if (playlist != null && playlist.size() > 0) {
            if (settings.isRandom()) {
                currentIndex = random.nextInt(playlist.size());
                playAt(currentIndex);
            } else {
                playAt(currentIndex - 1);
            }

        }
    }

    /**
     * Stores the reference only; playback changes at the next playAt.
     */
    public void setPlaylist(List<VideoEntry> playlist) {
        this.playlist = playlist;
    }

    /**
     * Never returns null: an empty or null playlist, or an index past its end, yields a fresh
     * empty VideoEntry. Changes made to that object do not reach playback.
     */
    public VideoEntry getCurrentEntry() {
        VideoEntry result = new VideoEntry();
        if (playlist != null && playlist.size() > 0) {
            if (currentIndex < playlist.size()) {
                result = currentEntry;
            }
        }
        return result;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * True in the states where the player has prepared data, so start, pause, seek and duration
     * queries are allowed.
     */
    public boolean isActive() {
        boolean result = false;
        switch (state) {
            case PAUSED:
            case PREPARED:
            case STARTED:
            case LOADING_MORE:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    /**
     * Stores the holder in every case. While buffering, a thread waits on lock until notifyWaiters
     * runs and only then attaches it. Otherwise it attaches now and rebuilds the player if the new
     * surface is missing or invalid. Returns true only when a player existed.
     */
    public boolean setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        boolean result = false;
        if (player != null) {
            if (state == PlayerState.LOADING_MORE) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            sendBroadcast(new Intent("ase.intent.play.loading"));
                            try {
                                lock.wait();
                            } catch (InterruptedException ignored) {
                            }
                            player.setDisplay(IMusicMusicPlayer.this.surfaceHolder);
                        }
                    }
                });
                thread.start();

            } else {
                player.setDisplay(this.surfaceHolder);
                if (this.surfaceHolder != null
                        && (this.surfaceHolder.getSurface() == null
                        || !this.surfaceHolder.getSurface().isValid())) {
                    preparePlayer();
                }
            }

            result = true;
        }
        return result;
    }

    /**
     * State is set to STARTED first so the branches start from a known value. Repeat 1 replays the
     * same index; with shuffle off this callback does not arrive, because the player loops. Repeat
     * 0 without shuffle at the last index stops in PAUSED. Example: 5 items, index 4. Every other
     * case broadcasts play.complete and moves on through playNext.
     */
    @Override
    public void onCompletion(MediaPlayer player) {

        state = PlayerState.STARTED;

        if (settings.getRepeat() == 1) {
            playAt(currentIndex);
        } else if (settings.getRepeat() == 0 && !settings.isRandom() && currentIndex >= playlist.size() - 1) {
            // Repeat off ends with the last item; play starts it again.
            state = PlayerState.PAUSED;
            stopProgressUpdates();
            sendBroadcast(new Intent("ase.intent.screen.off"));
        } else {
            sendBroadcast(new Intent("ase.intent.play.complete"));
            playNext();
        }

    }

    /**
     * Returning true keeps MediaPlayer from also calling onCompletion after the error. An I/O
     * error on a saved entry deletes its local file; every other case broadcasts feedback.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        state = PlayerState.ERROR;
        stopProgressUpdates();

        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            if (videoRepository.isSaved(getCurrentEntry().getYoutubeId())) {
                AppUtils.deleteFile(getCurrentEntry().getLocalPath());
            } else {
                sendBroadcast(new Intent("ase.intent.feedback"));
            }
        } else {
            sendBroadcast(new Intent("ase.intent.feedback"));
        }
        return true;
    }

    /**
     * Does not start playback; it announces readiness and restores the position, for example
     * seeking a rebuilt player to 42000 ms if the last tick stored that.
     */
    private void onPlayerReady() {
        sendBroadcast(new Intent("ase.intent.ready.play"));
        VideoEntry entry = getCurrentEntry();
        if (seekPosition > 0) {
            player.seekTo(seekPosition);
        }
    }

    /**
     * Covers players whose video height was still 0 when prepared; readiness is signalled once the
     * size is known.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        if (state == PlayerState.PREPARED) {
            onPlayerReady();
        }
    }

    /**
     * A height of 0 defers readiness to onVideoSizeChanged.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        state = PlayerState.PREPARED;
        if (this.player.getVideoHeight() > 0) {
            onPlayerReady();
        }
    }

    /**
     * 0 and 100 are not forwarded.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        if (percent > 0 && percent < 100) {
            Intent intent = new Intent("ase.intent.buffer.update");
            intent.putExtra("percen", percent);
            sendBroadcast(intent);
        }
    }

    /**
     * Wakes the thread waiting in setSurfaceHolder. It runs on its own thread so the player
     * callback never blocks on the monitor.
     */
    private void notifyWaiters() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        });
        thread.start();
    }

    /**
     * Restores playing state after seekTo marked LOADING_MORE, restarts ticks and releases any
     * pending surface attach.
     */
    @Override
    public void onSeekComplete(MediaPlayer player) {
        sendBroadcast(new Intent("ase.intent.ready.play"));
        state = PlayerState.STARTED;
        startProgressUpdates();
        notifyWaiters();
    }

    /**
     * Returning true marks the info as handled. Buffering start and end switch between
     * LOADING_MORE and STARTED, and the end also releases a waiting surface attach.
     */
    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            sendBroadcast(new Intent("ase.intent.play.loading"));
            state = PlayerState.LOADING_MORE;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            sendBroadcast(new Intent("ase.intent.ready.play"));
            state = PlayerState.STARTED;
            notifyWaiters();
        }
        return true;
    }

    /**
     * Only changes the field; the new quality takes effect at the next preparePlayer.
     */
    public void setQuality(MusicHelper.Quality value) {
        if (quality != value) {
            this.quality = value;
        }
    }

    public int getQualityIndex() {
        return qualityIndex;
    }

    public void setQualityIndex(int index) {
        this.qualityIndex = index;
    }

    /**
     * Maps each registered action onto the playback methods. The quality switches store
     * currentTime and flip qualityIndex and quality together, then rebuild the player; a request
     * for the quality already in use only shows a toast. video.successed points the entry at the
     * saved file, rebuilds so preparePlayer can find it, and locks quality switching.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ase.intent.play.next".equals(action)) {
                stopProgressUpdates();
                playNext();
            } else if ("ase.intent.play.back".equals(action)) {
                stopProgressUpdates();
                playPrevious();
            } else if ("ase.intent.send.currenttime".equals(action)) {
                // Keeps currentTime fresh so a later download completion can resume at it.
                currentTime = intent.getIntExtra("currentTime", 0);
            } else if ("ase.intent.play.sd".equals(action)) {

                if (videoSwitchLocked) {
                    Toast.makeText(getApplicationContext(), "Can't change video quality.", Toast.LENGTH_SHORT).show();
                } else {
                    if (getQualityIndex() == 1) {
                        currentTime = intent.getIntExtra("currentTime", 0);
                        qualityIndex = 0;
                        setQualityIndex(qualityIndex);
                        setQuality(MusicHelper.Quality.Low);

                        preparePlayer();
                        seekTo(currentTime);
                    } else {
                        Toast.makeText(getApplicationContext(), "You are playing Video Quality 360 SD", Toast.LENGTH_SHORT).show();
                    }
                }

            } else if ("ase.intent.play.hd".equals(action)) {

                if (videoSwitchLocked) {
                    Toast.makeText(getApplicationContext(), "Can't change video quality.", Toast.LENGTH_SHORT).show();
                } else {
                    if (getQualityIndex() == 0) {
                        currentTime = intent.getIntExtra("currentTime", 0);
                        qualityIndex = 1;
                        setQualityIndex(qualityIndex);
                        setQuality(MusicHelper.Quality.High);
                        preparePlayer();
                        seekTo(currentTime);
                    } else {
                        Toast.makeText(getApplicationContext(), "You are playing Video Quality 720 HD", Toast.LENGTH_SHORT).show();
                    }
                }


            } else if ("ase.intent.item.clickplay".equals(action)) {
                int position = intent.getIntExtra("this.Position", 0);
                // Replaces the whole playlist with the extra's list before playing the chosen
                // position.
                playlist = intent.getParcelableArrayListExtra("listPlayss");
                playAt(position);
            } else if ("ase.intent.play.first".equals(action)) {
                currentIndex = 0;
                playAt(0);
            } else if ("ase.intent.send.pause.play".equals(action)) {
                togglePlayPause();
            } else if ("ase.intent.reset.error".equals(action)) {
                int time = intent.getIntExtra("isTime", 0);

                retryAt(time);
            } else if ("ase.intent.null.rep".equals(action)) {

                // Starts the five-second check for a stuck entry rather than skipping at once.
                scheduleStallCheck();

            } else if ("ase.intent.play.this".equals(action)) {

                int position = intent.getIntExtra("this.Position", 0);
                playAt(position);
            } else if ("ase.intent.video.successed".equals(action)) {
                String localPath = intent.getStringExtra("linkSave");
                // preparePlayer plays this path only if it contains "/WonTubeVideo/" and the file
                // exists.
                currentEntry.setLocalPath(localPath);
                preparePlayer();
                seekTo(currentTime);

                videoSwitchLocked = true;
            }

        }
    };

    /**
     * Service binder
     */
    public class LocalBinder extends Binder {
        /**
         * Clients in the same process cast the IBinder from onBind to LocalBinder and call this to
         * reach the service directly.
         */
        public IMusicMusicPlayer getService() {
            return IMusicMusicPlayer.this;
        }
    }

    /**
     * Playback time in ms taken from broadcast extras, used to seek after a quality switch or a
     * finished download.
     */
    int currentTime= 0;

    /**
     * Player state
     */
    public static enum PlayerState {
        /**
         * A new player exists but has not finished preparing.
         */
        IDLE,
        PREPARED,
        STARTED,
        PAUSED,
        STOP,
        /**
         * No player exists; this is the initial value and the value set by releasePlayer.
         */
        END,
        ERROR,
        /**
         * Buffering or seeking; it counts as active and as playing for progress ticks and the
         * notification.
         */
        LOADING_MORE
    }

    /**
     * Asks the MediaPlayer directly instead of the tracked state.
     */
    public boolean isPlaying() {
        return (player != null && player.isPlaying());
    }

    int playRetries = 0;

    public boolean autoPlay = false;

    /**
     * Notifications settings
     */
    private boolean notificationEnabled = false;

    /**
     * Only sets the flag; the notification appears at the next updateNotification call from play,
     * pause or playAt.
     */
    public void setNotificationEnabled(boolean status) {
        notificationEnabled = status;
    }

    /**
     * Cancels the shown notification and stops later updates from posting a new one.
     */
    public void stopNotifications() {
        notificationHelper.cancelPlaybackNotification();
        setNotificationEnabled(false);
    }

    /**
     * Passes true while playing or buffering, so the notification reflects the tracked state
     * rather than the MediaPlayer's own.
     */
    public void updateNotification() {
        if (notificationEnabled) {
            if (this.getState() == PlayerState.STARTED || this.getState() == PlayerState.LOADING_MORE) {
                notificationHelper.showPlaybackNotification(getCurrentEntry(), true);
            } else {
                notificationHelper.showPlaybackNotification(getCurrentEntry(), false);
            }
        }
    }

}
