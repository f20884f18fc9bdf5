package cz.selteza.turris.about;

import android.os.Bundle;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

/**
 * Shows the application's name and version.
 */
public class AboutActivity extends AbstractTurrisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView aboutText = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.about_padding);
        aboutText.setPadding(padding, padding, padding, padding);
        aboutText.setText(getString(R.string.about_text, getString(R.string.app_name), getTurrisApplication().getVersionName()));
        setContentView(aboutText);
    }
}
