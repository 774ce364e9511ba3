/*
 * Browses one folder at a time. It shows subfolders first, then audio and video files, each group
 * sorted by name ignoring case, with a ".." row on top unless the folder is named sdcard. Tapping
 * a folder pushes a new instance of this fragment, tapping ".." pops the back stack, and tapping a
 * media file plays it. While listing, the background load fills two structures: items, which
 * onFinished hands to a new adapter, and mediaEntries, which openItem later splits into audio and
 * video playlists.
 */
package com.player.media.video.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.VideoPlayerActivity;
import com.player.media.video.utils.BackgroundLoader;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.files.FileItem;
import com.player.media.video.files.FileItemAdapter;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressLint("ValidFragment")
public class FileBrowserFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Set by the constructor, or in initView from the "dir" argument.
	 */
	private File currentDir;
	private FileItemAdapter adapter;
	private ListView listView;
	/**
	 * Ends up as the sorted folders, then the sorted media files, with ".." first when present.
	 */
	List<FileItem> items;

	private ProgressBar progressBar;
	private TextView emptyText;
	
	private FragmentNavigator navigator;
	private FileBrowserFragment childFragment;

	BackgroundLoader loadTask;

	@Override
	protected void initView(View view) {
		// Child folders go into R.id.rootFragment, not the R.id.rootFragmentMain container that
		// the album and artist screens use.
		navigator = new FragmentNavigator(getActivity(), R.id.rootFragment);
		listView = (ListView) view.findViewById(R.id.listview);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		emptyText = (TextView) view.findViewById(R.id.txt_noresult);
		emptyText.setText("");
		// Hidden until loadDirectory shows it for the load.
		progressBar.setVisibility(View.GONE);
		
		listView.setOnItemClickListener(this);
		
		// currentDir comes from the constructor, or from the arguments when the system made the
		// fragment again, and is dereferenced by loadDirectory.
		if (currentDir == null)
			currentDir = new File(getArguments().getString("dir"));
		loadDirectory(currentDir);
	}
	
	/**
	 * Both lists are replaced before the worker starts. The worker then fills mediaEntries
	 * directly, while items reach the screen only in onFinished.
	 */
	private void loadDirectory(final File dir) {
		items = new ArrayList<FileItem>();
		progressBar.setVisibility(View.VISIBLE);

		mediaEntries = new ArrayList<MusicEntry>();

		loadTask = new BackgroundLoader(activity) {
			// listFiles runs when the loader object is built, on the calling thread, and returns
			// null for an unreadable folder. The loop then throws into the catch below, so the
			// list holds only "..".
			File[] children = dir.listFiles();
			List<FileItem> mediaItems = new ArrayList<FileItem>();

			@Override
			protected void runInBackground() {
				try {
					for (File childFile : children) {

						Date lastModDate = new Date(childFile.lastModified());
						DateFormat formatter = DateFormat.getDateTimeInstance();
						String modifiedDate = formatter.format(lastModDate);

						if (!childFile.isDirectory()) {
							// audio
							boolean foundAudio = false;
							// Matches the lowercased name's suffix; the labelled break leaves the
							// block at the first match.
							idx: {
								String[] formats = new String[] { ".mp3",
										".wav", ".flac", ".m4a", "aac", "wma" };
								int N = formats.length;
								for (int i = 0; i < N; i++) {
									if (childFile.getName().toLowerCase()
											.endsWith(formats[i])) {
										foundAudio = true;
										break idx;
									}
								}
							}
							// store data
							if (foundAudio) {
								mediaItems.add(new FileItem(childFile.getName(),
										childFile.getAbsolutePath(),
										"default_img_audio", 1));
								
								// openItem finds the tapped file by path, so this list is never
								// sorted.
								MusicEntry entry = MediaQuery.getTrackByPath(
										activity, childFile.getAbsolutePath());
								entry.setAudio(true);
								mediaEntries.add(entry);
							} else {
								// video
								boolean foundVideo = false;
								idx: {
									String[] extensions = new String[] { ".avi",
											".mp4", ".flv", ".mov", ".asf",
											".webm", ".vob", ".mkv", ".wmv",
											".mpg", ".mpeg" };
									int N = extensions.length;
									for (int j = 0; j < N; j++) {
										if (childFile.getName().toLowerCase()
												.endsWith(extensions[j])) {
											foundVideo = true;
											break idx;
										}
									}
								}
								// store data
								if (foundVideo) {
									// Videos share the audio icon name; only type 2 tells them
									// apart in openItem.
									mediaItems.add(new FileItem(childFile
											.getName(), childFile
											.getAbsolutePath(),
											"default_img_audio", 2));
									
									// Video entries are built from the file alone, with the file
									// name as the title.
									MusicEntry entry = new MusicEntry();
									entry.setAudio(false);
									entry.setTitle(childFile.getName());
									entry.setPath(childFile.getAbsolutePath());
									mediaEntries.add(entry);
								}
							}

						} else {
							File[] grandchildren = childFile.listFiles();
							String itemCountText = ""
									+ (grandchildren != null ? grandchildren.length
											: 0);
							if (grandchildren != null
									&& grandchildren.length > 1) {
								itemCountText += " items";
							} else {
								itemCountText += " item";
							}
							// onItemClick opens a row as a folder by matching its "directory_icon"
							// name.
							items.add(new FileItem(childFile.getName(),
									childFile.getAbsolutePath(),
									"directory_icon", 0));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Each group is sorted on its own before media is appended, e.g. [photos, Music]
				// and [b.mp4, A.mp3] become [Music, photos, A.mp3, b.mp4].
				Collections.sort(items);
				Collections.sort(mediaItems);
				items.addAll(mediaItems);
				// The ".." row's path is the parent folder, which is null for a root folder.
				if (!dir.getName().equalsIgnoreCase("sdcard")) {
					items.add(0, new FileItem("..", dir.getParent(),
							"directory_up", 0));
				}
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				
				// adapter is first set here; until a load finishes the list has no adapter and no
				// rows, so onItemClick cannot run earlier.
				adapter = new FileItemAdapter(getActivity(), R.layout.file_view, items);
				listView.setAdapter(adapter);
				progressBar.setVisibility(View.GONE);
			}
		};
		loadTask.start();
	}


	@Override
	protected int getLayoutResId() {
		return R.layout.listview_folder_fragment;
	}
	
	/**
	 * The path is also stored in the arguments so that a recreated instance can rebuild currentDir
	 * in initView.
	 */
	public FileBrowserFragment(File dir) {
		currentDir = dir;
		Bundle arguments = new Bundle();
		arguments.putString("dir", dir.getPath());
		setArguments(arguments);
	}

	/** Used when the system makes the fragment again: initView takes the folder from the arguments. */
	public FileBrowserFragment() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FileItem item = adapter.getItemAt(position);

		// Rows are routed by icon name: a folder pushes a child browser, ".." leaves, and anything
		// else is treated as media.
		if (item.getIconName().equalsIgnoreCase("directory_icon")) {
			childFragment = new FileBrowserFragment(new File(item.getPath()));
			navigator.addFragment(childFragment, true);
		} else if (item.getIconName().equalsIgnoreCase("directory_up")
				&& !item.getPath().equals(
						Environment.getExternalStorageDirectory())) {
			// Pops the fragment manager's back stack rather than loading the parent path.
			getFragmentManager().popBackStack();
		} else {
			openItem(item);
		}
	}

	List<MusicEntry> mediaEntries;

	/**
	 * Does nothing while mediaEntries is empty. Otherwise it splits the entries into audio and
	 * video lists, keeping their order, and locates the tapped path in the list matching the
	 * item's type.
	 */
	private void openItem(FileItem item) {
		if (mediaEntries.size() > 0) {
			String itemPath = item.getPath();

			ArrayList<MusicEntry> listAudio = new ArrayList<MusicEntry>();
			ArrayList<MusicEntry> listVideo = new ArrayList<MusicEntry>();

			for (int i = 0; i < mediaEntries.size(); i++) {
				MusicEntry music = mediaEntries.get(i);
				if (music.isAudio()) {
					listAudio.add(music);
				} else if (!music.isAudio()) {
					listVideo.add(music);
				}
			}

			// Example: for audio [a, b, c] and a tap on b, position becomes 1. If no path matches,
			// position stays 0; if several match, the last one wins.
			if (item.getType() == 1) {
				int position = 0;
				for (int j = 0; j < listAudio.size(); j++) {
					String path = listAudio.get(j).getPath();
					if (itemPath.equals(path)) {
						position = j;
					}
				}
				PlayerActions.playTracks(activity, listAudio, position);
			} else if (item.getType() == 2) {

				int position = 0;
				for (int j = 0; j < listVideo.size(); j++) {
					String path = listVideo.get(j).getPath();
					if (itemPath.equals(path)) {
						position = j;
					}
				}

				// Stops audio playback before the video activity starts.
				activity.sendBroadcast(new Intent(PlayerActions.ACTION_STOP_AUDIO));
				Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
				intent.putParcelableArrayListExtra("listVideo", listVideo);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Cancels the running listing; this fragment registers no receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(loadTask != null){
			loadTask.cancel();
		}
	}
}
