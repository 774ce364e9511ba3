/*
 * Browses the device's external storage one folder at a time. initView starts at the storage root,
 * and loadDirectory runs scanDirectory on a BackgroundLoader. The scan fills entries (folders
 * first, then audio and video files, each group sorted) and tracks (one MusicEntry per playable
 * file), and onFinished then builds the adapter. Tapping a folder or the ".." row adds a
 * FileBrowserFragment for that path through FragmentNavigator, while tapping a file plays it from
 * tracks. handleBack pops that added fragment while it is visible and returns false; otherwise it
 * returns true so the caller handles back.
 */
package com.player.media.video.fragments;

import android.content.Intent;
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

public class FileBrowserFragment2 extends BaseListFragment implements AdapterView.OnItemClickListener {

    private FileItemAdapter adapter;
    private File currentDir;
    /**
     * scanDirectory writes this list and onFinished reads it; each scan replaces it with a new
     * list.
     */
    List<FileItem> entries;
    private ProgressBar progressBar;
    private TextView emptyText;
    private ListView listView;
    private BackgroundLoader loadTask;
    private FragmentNavigator fragmentHelper;
    /**
     * Every playable file of the last scanned folder, in listing order, with audio and video
     * mixed; playEntry splits it by isAudio.
     */
    private ArrayList<MusicEntry> tracks;
    /**
     * The last folder fragment pushed; handleBack checks whether it is visible.
     */
    private FileBrowserFragment currentFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_folder_fragment;
    }

    @Override
    protected void initView(View view) {
        fragmentHelper = new FragmentNavigator(getActivity(), R.id.rootFragment);
        listView = (ListView) view.findViewById(R.id.listview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.txt_noresult);
        emptyText.setText("");
        progressBar.setVisibility(View.GONE);
        listView.setOnItemClickListener(this);
        // The storage root is the starting folder, and it is the one path for which scanDirectory
        // adds no ".." row.
        currentDir = Environment.getExternalStorageDirectory();
        loadDirectory(currentDir);
    }

    /**
     * The adapter is created only in onFinished, after scanDirectory has filled entries, so until
     * the first scan ends adapter is null and the list is empty.
     */
    private void loadDirectory(final File dir) {
        loadTask = new BackgroundLoader(activity) {
            @Override
            protected void runInBackground() {
                scanDirectory(dir);
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                adapter = new FileItemAdapter(getActivity(), R.layout.file_view, entries);
                listView.setAdapter(adapter);
            }
        };
        loadTask.start();
    }

    /**
     * Folders go straight into entries as type 0, audio files into files as type 1 and video files
     * as type 2, and files is appended after the folders. A file matching no extension gets no
     * row.
     */
    private void scanDirectory(File dir) {

        tracks = new ArrayList<>();
        // listFiles returns null when dir cannot be listed; the check below then leaves both lists
        // empty apart from a possible ".." row.
        File[] allFiles = dir.listFiles();
        DateFormat dateTimeInstance;
        entries = new ArrayList<FileItem>();
        List<FileItem> files = new ArrayList<>();

        try {

            if (allFiles != null && allFiles.length > 0)
                for (File file : allFiles) {
                    Date lastModDate = new Date(file.lastModified());
                    dateTimeInstance = DateFormat.getDateTimeInstance();
                    String formattedDate = dateTimeInstance.format(lastModDate);
                    if (!file.isDirectory()) {
                        // Matching compares the lowercased name's ending. For example,
                        // "Track.FLAC" becomes "track.flac", ends with ".flac" and becomes a type
                        // 1 row; break stops after the first match so a file is added once.
                        String[] audioExtensions = {".mp3", ".wav", ".flac", ".m4a", "aac", "wma"};

                        for (int i = 0; i < audioExtensions.length; i++) {
                            if (file.getName().toLowerCase().endsWith(audioExtensions[i])) {
                                files.add(new FileItem(file.getName(), file.getAbsolutePath(), "default_img_audio", 1));

                                // Audio entries are looked up through MediaQuery.getTrackByPath
                                // and flagged with setAudio(true) before going into tracks.
                                MusicEntry entry = MediaQuery.getTrackByPath(activity, file.getAbsolutePath());
                                entry.setAudio(true);

                                tracks.add(entry);
                                break;
                            }
                        }

                        String[] videoExtensions = {".avi", ".mp4", ".flv", ".mov", ".asf", ".webm", ".vob", ".mkv", ".wmv",
                                ".mpg", ".mpeg"};
                        for (int j = 0; j < videoExtensions.length; j++) {
                            if (file.getName().toLowerCase().endsWith(videoExtensions[j])) {
                                // Video rows use the same icon name as audio rows, so only type 2
                                // marks them as video for playEntry.
                                files.add(new FileItem(file.getName(), file.getAbsolutePath(), "default_img_audio", 2));

                                // Video files are not looked up; the MusicEntry is built from the
                                // file name and path alone.
                                MusicEntry videoItem = new MusicEntry();
                                videoItem.setAudio(false);
                                videoItem.setTitle(file.getName());
                                videoItem.setPath(file.getAbsolutePath());
                                tracks.add(videoItem);
                                break;
                            }
                        }
                    } else {

                        File[] folderFiles = file.listFiles();
                        int fileCount = 0;
                        if (folderFiles != null) {
                            fileCount = folderFiles.length;
                        }
                        String numOfItemsInFolder;
                        numOfItemsInFolder = String.valueOf(fileCount);
                        if (fileCount > 1) {
                            numOfItemsInFolder += " items";
                        } else {
                            numOfItemsInFolder += " item";
                        }

                        // Type 0 and the icon name "directory_icon" are what onItemClick uses to
                        // treat this row as a folder.
                        entries.add(new FileItem(file.getName(), file.getAbsolutePath(), "directory_icon",0));

                    }
                }
        } catch (Exception e) {
            // scanning stops at the first failure; entries found so far are kept
        }
        // Folders and files are sorted separately with FileItem's own ordering, so every folder
        // stays above every file.
        Collections.sort(entries);
        Collections.sort(files);
        entries.addAll(files);
        String path = dir.getAbsolutePath();

        // The path is compared case-insensitively with the storage root. Below the root, a ".."
        // row pointing at the parent is inserted at index 0 after sorting, so it stays on top.
        if (!path.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            entries.add(0, new FileItem("..", dir.getParent(), "directory_up", 0));
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem fileEntry = adapter.getItemAt(position);
        // A folder is recognised by its icon name, so both a folder row and the ".." row open a
        // new FileBrowserFragment instead of reloading this one.
        if (fileEntry.getIconName().equalsIgnoreCase("directory_icon") || fileEntry.getIconName().equalsIgnoreCase("directory_up")) {
            currentDir = new File(fileEntry.getPath());
            currentFragment = new FileBrowserFragment(currentDir);
            fragmentHelper.addFragment(currentFragment, true);
        }else {
            playEntry(fileEntry);
        }

    }

    private void playEntry(FileItem fileEntry) {
        // Nothing plays while tracks is empty. The tapped file's index is looked up only within
        // its own sublist, audio or video.
        if (tracks.size() > 0) {
            String entryPath = fileEntry.getPath();
            ArrayList<MusicEntry> audioList = new ArrayList<>();
            ArrayList<MusicEntry> videoList = new ArrayList<>();
            for (int i = 0; i < tracks.size(); i++) {
                MusicEntry item = tracks.get(i);
                if (item.isAudio()) {
                    audioList.add(item);
                } else if (!item.isAudio()) {
                    videoList.add(item);
                }
            }
            // position ends as the last index whose path equals the tapped path, or 0 with no
            // match. Example: tracks [a.mp3, b.mp4, c.mp3] and a tap on c.mp3 give audioList [a,
            // c] and position 1.
            if (fileEntry.getType() == 1) {
                int position = 0;
                for (int k = 0; k < audioList.size(); k++) {
                    if (entryPath.equals(audioList.get(k).getPath())) {
                        position = k;
                    }
                }

                PlayerActions.playTracks(activity, audioList, position);
            } else if (fileEntry.getType() == 2) {
                int position = 0;
                for (int k = 0; k < videoList.size(); k++) {
                    if (entryPath.equals(videoList.get(k).getPath())) {
                        position = k;
                    }
                }
                // ACTION_OPEN_VIDEO is broadcast first, then VideoPlayerActivity starts with the
                // whole video list under "listVideo" and the index under "position".
                activity.sendBroadcast(new Intent(PlayerActions.ACTION_OPEN_VIDEO));
                Intent player = new Intent(getActivity(), VideoPlayerActivity.class);
                player.putParcelableArrayListExtra("listVideo", videoList);
                player.putExtra("position", position);
                startActivity(player);
            }
        }
    }

    public boolean handleBack() {
        boolean isBack = true;

        if (currentFragment != null && currentFragment.isVisible()) {
            fragmentHelper.popFragment();
            isBack = false;
        }
        return isBack;

    }
}
