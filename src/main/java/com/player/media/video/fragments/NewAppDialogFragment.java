/*
 * Builds an alert dialog announcing an app from a semicolon-separated payload string.
 * onCreateDialog reads the payload from the arguments, and createDialog splits it into an app id,
 * name, description and image location. loadImage fetches the image on a BackgroundLoader and sets
 * it on imageView when it finishes. OK opens the store details page for the app id through an
 * ACTION_VIEW intent, and Cancel only closes the dialog.
 */
package com.player.media.video.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.utils.BackgroundLoader;
import com.player.media.video.utils.PlayerActions;

public class NewAppDialogFragment extends DialogFragment {
    /**
     * Overwritten from the arguments in onCreateDialog, so the arguments, not this field, decide
     * the dialog's content.
     */
    private String payload = "";
    ImageView imageView;
    int  counter =0;
    public NewAppDialogFragment(String payload) {
        this.payload = payload;
        Bundle arguments = new Bundle();
        arguments.putString("payload", payload);
        setArguments(arguments);
    }

    /** Used when the system makes the dialog again: the payload comes from the arguments. */
    public NewAppDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        payload = getArguments().getString("payload");
        return createDialog(getActivity());
    }

    private Dialog createDialog(FragmentActivity activity) {
        // The payload needs at least five parts: parts 1 to 4 are used and part 0 is ignored.
        // Example: "x;id;Name;Desc;img" gives appId "id", appName "Name", description "Desc" and
        // imagePath "img".
        String[] content = payload.split(";");
        final String appId = content[1];
        String appName = content[2];
        String description = content[3];
        String imagePath = content[4];



        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_new_application, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Notification");
        builder.setView(dialogView);

        TextView txtAppName = (TextView) dialogView.findViewById(R.id.txt_appName);
        TextView txtDescription = (TextView) dialogView.findViewById(R.id.txt_description);
        imageView = (ImageView) dialogView.findViewById(R.id.image);
        // imageView is assigned just before this line, so the loader's onFinished has a view to
        // set the bitmap on.
        loadImage(activity, imagePath);
        txtAppName.setText("" + appName);
        txtDescription.setText("" + description);

        // Add action buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The app id becomes the id query parameter of the store details page that
                // ACTION_VIEW opens.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+appId));
                startActivity(intent);
            }
        });
        // The Cancel listener is empty; the dialog's button closes it without further action.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


            }
        });

        // Create the AlertDialog
        return builder.create();
    }

    public void loadImage(Activity activity, final String url) {
        BackgroundLoader loadTask = new BackgroundLoader(activity) {
            // bitmap stays null if loadBitmap returns null, and setImageBitmap(null) then leaves
            // the image empty.
            Bitmap bitmap = null;

            @Override
            protected void runInBackground() {
                bitmap = PlayerActions.loadBitmap(url);
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                imageView.setImageBitmap(bitmap);
            }
        };
        loadTask.start();
    }
}
