/*
 * Base activity that gives subclasses the application object already cast to TurrisApplication.
 */
package cz.selteza.turris.utility.activity;

import android.support.v7.app.AppCompatActivity;

import cz.selteza.turris.TurrisApplication;

public abstract class AbstractTurrisActivity extends AppCompatActivity {
    public final TurrisApplication getTurrisApplication() {
        return (TurrisApplication) getApplication();
    }
}
