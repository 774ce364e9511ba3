/*
 * Lists YouTube comments for one video, pages in more as the user scrolls, and posts new comments
 * after an optional sign-in round trip through broadcasts. setVideoId, called directly or from a
 * reload-info broadcast, triggers loadComments, which clears the list and fetches the first page.
 * A first page of 50 or more comments shows a load-more footer, and scroll paging runs while
 * hasMoreComments is set. Posting sets signingIn, sends the text through YouTubeDataHelper and, on
 * success, broadcasts add-comment-success, which this fragment's own receiver turns into a delayed
 * reload. All three loaders return early until initViews has set initialized.
 */
package com.weldania.music.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.CommentAdapter;
import com.weldania.music.database.YoutubeComment;
import com.weldania.music.helper.AuthConfig;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.helper.YouTubeDataHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.AppUtils;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;

import java.util.ArrayList;

public class CommentFragment extends BaseFragment implements OnClickListener,
    OnScrollListener {

  private Button sendButton;
  private EditText commentInput;

  /**
   * Starts as the empty string, so the first real id passed to setVideoId differs from it and
   * triggers a load.
   */
  private String videoId = "";
  private MusicHelper commentHelper;
  private YouTubeDataHelper commentSender;
  private BackgroundTask loadTask;
  private ProgressBar progressBar;
  private CommentAdapter commentAdapter;
  private ListView commentList;
  private TextView noDataText;
  private boolean scrolledToEnd = false;
  /**
   * Cleared while a load-more request is pending and set again once a page lands, so repeated idle
   * scroll events cannot start duplicate requests.
   */
  private boolean hasMoreComments = false;
  private boolean initialized = false;
  private InputMethodManager inputMethodManager;
  private AppPreferences accountManager;
  ArrayList<YoutubeComment> comments;

  public void setVideoId(String videoId) {
    // A call with the current id is ignored, so repeated reload broadcasts for the same video do
    // not refetch.
    if (!this.videoId.equals(videoId)) {
      this.videoId = videoId;
      loadComments();
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.comment_layout;
  }

  @Override
  protected void initViews(View rootView) {
    commentHelper = new MusicHelper(activity);
    accountManager = new AppPreferences(activity);
    // Created only once, so the same sender is kept if initViews runs again for a recreated view.
    if (commentSender == null)
      commentSender = new YouTubeDataHelper(activity);
    inputMethodManager = (InputMethodManager) activity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    bindViews(rootView);
    registerReceiver();
    initialized = true;
  }

  private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("ase.intent.removed.bookmark")) {
        // bookmark removals need no work here
      } else if (action.equals("ase.intent.reload.info.root")) {
        VideoEntry videoObject = intent.getParcelableExtra("videoObject");
        CommentFragment.this.setVideoId(videoObject.getVideoId());
      } else if (action.equals(AuthConfig.LOGIN_SUCCESS_ACTION)) {
        // A login success posts only when this fragment started the sign-in, either through the
        // sign-in dialog or through postComment.
        if (signingIn) {
          postComment();
        }
      } else if (action.equals("ase.intent.canceel.signin.account")) {
        signingIn = false;
      } else if (action.equals("ase.intent.add.comment.success")) {
        // This broadcast is sent by postComment on success. Here it shows the spinner and
        // schedules a reload after a one-second wait.
        progressBar.setVisibility(View.VISIBLE);
        refreshCommentsDelayed();
      }
    }
  };

  private void registerReceiver() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
    filter.addAction("ase.intent.removed.bookmark");
    filter.addAction("ase.intent.reload.info.root");
    filter.addAction(AuthConfig.LOGIN_SUCCESS_ACTION);
    filter.addAction("ase.intent.add.comment.success");
    filter.addAction("ase.intent.canceel.signin.account");
    getActivity().registerReceiver(commentReceiver, filter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      getActivity().unregisterReceiver(commentReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void bindViews(View rootView) {
    commentList = (ListView) rootView.findViewById(R.id.lvComment);
    progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    progressBar.setVisibility(View.VISIBLE);

    commentAdapter = new CommentAdapter(activity);
    commentList.setOnScrollListener(this);

    noDataText = (TextView) rootView.findViewById(R.id.tvNodata);
    noDataText.setText("");

    sendButton = (Button) rootView.findViewById(R.id.btSend);
    sendButton.setOnClickListener(this);

    commentInput = (EditText) rootView.findViewById(R.id.editTextComment);
    commentInput.setOnEditorActionListener(new OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves editor actions to the default handling, so a comment is sent only
        // through the button.
        return false;
      }
    });
  }

  /**
   * Shows the spinner, clears the message and empties the adapter, so the previous video's
   * comments disappear before the new fetch completes.
   */
  private void resetCommentList() {
    progressBar.setVisibility(View.VISIBLE);
    noDataText.setText("");
    // A footer is attached while setAdapter runs so that the list wraps the adapter in a header-
    // and footer-aware one. On older Android releases this is needed for footers added later to
    // appear.
    showFooter();
    comments = new ArrayList<YoutubeComment>();
    if (commentAdapter != null) {
      commentList.setAdapter(commentAdapter);
      commentAdapter.setComments(comments);
    }
    hideFooter();
  }

  public void loadComments() {
    comments = new ArrayList<YoutubeComment>();
    if (initialized) {
      resetCommentList();
      if (loadTask != null) {
        loadTask.cancel();
      }
      loadTask = new BackgroundTask(activity) {
        @Override
        protected void doInBackground() {
          comments = commentHelper.searchComments(videoId, accountManager.getRandomApiKey());
        }

        @Override
        protected void onMainThread() {
          super.onMainThread();
          progressBar.setVisibility(View.GONE);
          commentAdapter.setComments(comments);
          AppUtils.setListViewHeightToContent(commentList);
          hasMoreComments = true;
          if (comments.size() > 0) {
            noDataText.setText("");
          } else {
            noDataText.setText("No data");
          }
          // Only a full first page hints that more comments exist. For example, 32 comments show
          // no footer, and 50 show one.
          if (comments.size() >= 50) {
            showFooter();
          }
        }
      };
      loadTask.start();
    }
  }

  /**
   * Runs the same fetch as loadComments but skips resetCommentList, so the current comments and
   * footer stay on screen until the new page replaces them.
   */
  public void reloadComments() {
    comments = new ArrayList<YoutubeComment>();
    if (initialized) {
      if (loadTask != null) {
        loadTask.cancel();
      }
      loadTask = new BackgroundTask(activity) {
        @Override
        protected void doInBackground() {
          comments = commentHelper.searchComments(videoId, accountManager.getRandomApiKey());
        }

        @Override
        protected void onMainThread() {
          super.onMainThread();
          progressBar.setVisibility(View.GONE);
          commentAdapter.setComments(comments);
          AppUtils.setListViewHeightToContent(commentList);
          hasMoreComments = true;
          if (comments.size() > 0) {
            noDataText.setText("");
          } else {
            noDataText.setText("No data");
          }
          if (comments.size() >= 50) {
            showFooter();
          }
        }
      };
      loadTask.start();
    }
  }

  public void loadMoreComments() {
    hasMoreComments = false;
    if (!initialized)
      return;

    if (commentHelper == null)
      return;

    // Paging proceeds only when the adapter already holds at least 50 comments. Otherwise
    // hasMoreComments stays false until the next full load sets it again.
    if (50 <= commentAdapter.getCount()) {
      if (loadTask != null) {
        loadTask.cancel();
      }

      loadTask = new BackgroundTask(activity) {
        private ArrayList<YoutubeComment> loaded = new ArrayList<YoutubeComment>();

        @Override
        protected void doInBackground() {
          loaded = commentHelper.loadMoreComments();
        }

        @Override
        protected void onMainThread() {
          super.onMainThread();
          commentAdapter.addComments(loaded);
          AppUtils.setListViewHeightToContent(commentList);
          hasMoreComments = true;

          // A short page, for example 20 comments, means the end has been reached, so the footer
          // is removed. A page of 50 keeps it.
          if (loaded.size() < 50) {
            hideFooter();
          }
        }
      };
      loadTask.start();
    }
  }

  private View footerView;

  @SuppressLint("InflateParams")
  public void showFooter() {
    // footerShown keeps at most one footer attached, and a new footer view is inflated each time
    // one is shown.
    if (!footerShown) {
      LayoutInflater inflater = (LayoutInflater) activity
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      footerView = inflater.inflate(R.layout.layout_load_more, null, false);
      commentList.addFooterView(footerView);
      footerShown = true;
    }
  }

  public void hideFooter() {
    if (footerShown) {
      commentList.removeFooterView(footerView);
      footerShown = false;
    }
  }

  private boolean footerShown = false;

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // For example, with 40 as the first visible item, 10 visible and 50 in total, 40 + 10 = 50, so
    // the end has been reached. An attached footer counts in totalItemCount.
    if (firstVisibleItem + visibleItemCount == totalItemCount) {
      scrolledToEnd = true;
    } else {
      scrolledToEnd = false;
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Paging starts only when a scroll settles at the end of the list and no load-more request is
    // pending.
    if (scrolledToEnd && scrollState == OnScrollListener.SCROLL_STATE_IDLE && hasMoreComments) {
      loadMoreComments();
    }
  }

  @Override
  public void onClick(View v) {
    if (TextUtils.isEmpty(commentInput.getText().toString())) {
      AppUtils.showToast(activity, "Please write a comment!");
    } else {
      if (accountManager.isConnected()) {
        // When connected, taps are ignored while signingIn is set, because a post is already
        // running.
        if (!signingIn) {
          postComment();
        }
      } else {
        showSignInDialog();
      }
    }
  }

  private boolean signingIn = false;

  public void showSignInDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Notification").setMessage("Please signin google account!")
        .setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.yes),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // Setting this flag makes the later LOGIN_SUCCESS broadcast post the waiting
                // comment. The sign-in itself is requested by broadcast.
                signingIn = true;
                Intent signInIntent = new Intent("ase.intent.signin.account");
                activity.sendBroadcast(signInIntent);
              }
            })
        .setNegativeButton(getActivity().getResources().getString(R.string.no),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                signingIn = false;
                dialog.cancel();
              }
            });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void postComment() {
    // Stays set for the whole post, so the click handler does not start a second one.
    signingIn = true;
    hideKeyboard();
    commentInput.setHint(activity.getResources().getString(R.string.hint_comment));
    commentInput.clearFocus();
    progressBar.setVisibility(View.VISIBLE);
    BackgroundTask task = new BackgroundTask(activity) {
      boolean added = false;

      @Override
      protected void doInBackground() {
        added = commentSender.postComment(videoId, commentInput.getText().toString());

      }

      @Override
      protected void onMainThread() {
        super.onMainThread();
        signingIn = false;
        // The input is cleared whether or not the post succeeded.
        commentInput.setText("");
        progressBar.setVisibility(View.GONE);
        if (added) {
          activity.sendBroadcast(new Intent("ase.intent.add.comment.success"));
          AppUtils.showToast(activity, "Add comment successed");
        } else {
          AppUtils.showToast(activity, "Add comment failed");
        }
      }
    };
    task.start();
  }

  public void refreshCommentsDelayed() {
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          // Waits 1000 ms on a new thread, then calls reloadComments from that thread.
          Thread.sleep(1000);
          reloadComments();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  public void hideKeyboard() {
    try {
      if (inputMethodManager != null
          && inputMethodManager.isActive()) {
        // getCurrentFocus may return null. The resulting exception is swallowed by the empty
        // catch, and the keyboard is left as it is.
        inputMethodManager.hideSoftInputFromWindow(
            activity.getCurrentFocus().getWindowToken(), 0);
      }
    } catch (Exception e) {

    }
  }
}
