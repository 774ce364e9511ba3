package com.player.media.video.equalizer;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.player.media.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Equalizer screen for the audio session given in the optional int extra "audioSessionId"
 * (0, the default, is the global output mix). Shows one seek bar per band, labelled with the
 * band's center frequency, and a spinner of the device's presets.
 * <p>
 * The Equalizer is kept after the screen closes (one per process), so the sound stays equalized;
 * it is replaced when the screen is opened for another session.
 */
public class EqualizerFragmentActyvity extends AppCompatActivity {

    public static final String EXTRA_AUDIO_SESSION_ID = "audioSessionId";

    private static final String TAG = "EqualizerActivity";

    private static Equalizer sharedEqualizer;
    private static int sharedSessionId;

    private Equalizer equalizer;
    private short minLevel;
    private short maxLevel;

    private Spinner presetSpinner;
    private final List<SeekBar> bandBars = new ArrayList<>();
    private final List<TextView> bandLevelTexts = new ArrayList<>();

    /**
     * Set while the bars are moved from code (preset applied), so their listeners do not switch
     * the spinner to "Custom".
     */
    private boolean updatingBars = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.equalizer_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int sessionId = getIntent().getIntExtra(EXTRA_AUDIO_SESSION_ID, 0);
        equalizer = obtainEqualizer(sessionId);
        if (equalizer == null) {
            Toast.makeText(this, R.string.equalizer_unavailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            buildBands();
            buildPresets();
        } catch (RuntimeException e) {
            Log.e(TAG, "equalizer failed", e);
            Toast.makeText(this, R.string.equalizer_unavailable, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The shared Equalizer for the session, created (and enabled) if needed; null if the device
     * cannot give one.
     */
    private static Equalizer obtainEqualizer(int sessionId) {
        if (sharedEqualizer != null && sharedSessionId == sessionId) {
            return sharedEqualizer;
        }
        if (sharedEqualizer != null) {
            sharedEqualizer.release();
            sharedEqualizer = null;
        }
        try {
            Equalizer created = new Equalizer(0, sessionId);
            created.setEnabled(true);
            sharedEqualizer = created;
            sharedSessionId = sessionId;
            return created;
        } catch (RuntimeException e) {
            Log.e(TAG, "no equalizer for session " + sessionId, e);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "no equalizer for session " + sessionId, e);
        }
        return null;
    }

    private void buildBands() {
        short[] range = equalizer.getBandLevelRange();
        minLevel = range[0];
        maxLevel = range[1];

        ViewGroup bandsLayout = (ViewGroup) findViewById(R.id.layout_bands);
        LayoutInflater inflater = LayoutInflater.from(this);
        short bands = equalizer.getNumberOfBands();
        for (short band = 0; band < bands; band++) {
            View row = inflater.inflate(R.layout.row_equalizer_band, bandsLayout, false);
            TextView frequencyText = (TextView) row.findViewById(R.id.txt_band_frequency);
            SeekBar levelBar = (SeekBar) row.findViewById(R.id.seek_band_level);
            final TextView levelText = (TextView) row.findViewById(R.id.txt_band_level);

            frequencyText.setText(formatFrequency(equalizer.getCenterFreq(band)));
            levelBar.setMax(maxLevel - minLevel);
            short level = bandLevel(band);
            levelBar.setProgress(level - minLevel);
            levelText.setText(formatLevel(level));

            final short bandIndex = band;
            levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    short newLevel = (short) (progress + minLevel);
                    levelText.setText(formatLevel(newLevel));
                    if (updatingBars) {
                        return;
                    }
                    try {
                        equalizer.setBandLevel(bandIndex, newLevel);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "setBandLevel failed", e);
                    }
                    if (fromUser && presetSpinner != null && presetSpinner.getSelectedItemPosition() != 0) {
                        presetSpinner.setSelection(0);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            bandBars.add(levelBar);
            bandLevelTexts.add(levelText);
            bandsLayout.addView(row);
        }
    }

    /**
     * Spinner item 0 is "Custom" (the bands as set by hand); items 1.. are the device presets.
     */
    private void buildPresets() {
        presetSpinner = (Spinner) findViewById(R.id.spinner_presets);
        short presets = equalizer.getNumberOfPresets();
        if (presets <= 0) {
            findViewById(R.id.layout_presets).setVisibility(View.GONE);
            return;
        }
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.equalizer_custom));
        for (short i = 0; i < presets; i++) {
            names.add(equalizer.getPresetName(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(adapter);

        int current = -1;
        try {
            current = equalizer.getCurrentPreset();
        } catch (RuntimeException e) {
            // no preset in use
        }
        presetSpinner.setSelection(current >= 0 && current < presets ? current + 1 : 0, false);

        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    usePreset((short) (position - 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void usePreset(short preset) {
        try {
            equalizer.usePreset(preset);
        } catch (RuntimeException e) {
            Log.e(TAG, "usePreset failed", e);
            return;
        }
        updatingBars = true;
        for (short band = 0; band < bandBars.size(); band++) {
            short level = bandLevel(band);
            bandBars.get(band).setProgress(level - minLevel);
            bandLevelTexts.get(band).setText(formatLevel(level));
        }
        updatingBars = false;
    }

    /**
     * The band's level in millibels, or 0 (flat) if the effect cannot report it.
     */
    private short bandLevel(short band) {
        try {
            return equalizer.getBandLevel(band);
        } catch (RuntimeException e) {
            Log.w(TAG, "getBandLevel failed", e);
            return 0;
        }
    }

    /**
     * Center frequency in milliHertz as "60 Hz" or "3.6 kHz".
     */
    private static String formatFrequency(int milliHertz) {
        int hertz = milliHertz / 1000;
        if (hertz < 1000) {
            return hertz + " Hz";
        }
        return String.format(Locale.US, "%.1f kHz", hertz / 1000f);
    }

    /**
     * Level in millibels as "+3.0 dB".
     */
    private static String formatLevel(short milliBel) {
        return String.format(Locale.US, "%+.1f dB", milliBel / 100f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
