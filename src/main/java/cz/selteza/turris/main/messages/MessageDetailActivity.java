/*
 * Hosts MessageDetailFragment under a toolbar with an up button. On the first creation it passes
 * the intent extras on to the fragment. The up button and the back key both close the activity
 * with the same fade-out animation.
 */
package cz.selteza.turris.main.messages;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import cz.selteza.turris.R;
import cz.selteza.turris.utility.activity.AbstractNetconfServiceActivity;

/**
 * Shows one message in {@link MessageDetailFragment}. The message id, severity and body come as
 * extras under the fragment's bundle keys. The connection service stays bound while it is shown,
 * so the dismiss and restart actions of the fragment reach the router.
 */
public class MessageDetailActivity extends AbstractNetconfServiceActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail_activity);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.message_detail_toolbar);
		toolbar.setTitle(R.string.message_detail_title);
		setSupportActionBar(toolbar);
		// Enables the up arrow, whose android.R.id.home selection onOptionsItemSelected turns into
		// a back press.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			// Without extras an empty bundle is used, so the fragment is still created but
			// receives null id, severity and body.
			final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.message_detail_container, MessageDetailFragment.newInstance(
							extras.getString(MessageDetailFragment.MESSAGE_ID_BUNDLE_KEY),
							extras.getString(MessageDetailFragment.MESSAGE_SEVERITY_BUNDLE_KEY),
							extras.getString(MessageDetailFragment.MESSAGE_BODY_BUNDLE_KEY)))
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up is routed through onBackPressed so that it plays the same closing animation as
			// the back key.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed, which starts the finish, so the closing animation
		// replaces the default one.
		overridePendingTransition(R.anim.stay, R.anim.fade_out);
	}
}
