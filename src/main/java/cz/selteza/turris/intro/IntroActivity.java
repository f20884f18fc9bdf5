/*
 * Runs the first-launch walkthrough: one welcome slide, then a numbered help slide for each
 * IntroPages constant in declaration order. Each help fragment gets its image and texts through
 * its argument Bundle. A page listener hides the next button on the final slide and brings it back
 * on every other slide. Any call to finish() opens ScannerActivity first, and the last help page
 * also has a button that opens it directly.
 */
package cz.selteza.turris.intro;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.MessageButtonBehaviour;
import agency.tango.materialintroscreen.SlideFragment;
import agency.tango.materialintroscreen.widgets.OverScrollViewPager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.CustomViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.scanner.ScannerActivity;
import cz.selteza.turris.utility.Utility;

public class IntroActivity
		extends MaterialIntroActivity {

	@Override
	public void finish() {
		// Starting the scanner before super.finish() means any call to finish(), not only one from
		// the last slide, hands over to QR scanning.
		goToQRScanner(this);
		super.finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The welcome slide sits at position 0, so the help slide for ordinal k lands at position
		// k + 1; the page listener below relies on this offset.
		addSlide(new TurrisFirstSlideFragment());
		for (IntroPages introPageDefinition : IntroPages.values()) {
			// The title gets a 1-based position prefix, e.g. "3. " for OPEN_TOKEN_QR_CODE. A
			// message button is added only when the page defines a click action, so getString
			// never sees the -1 placeholder title of pages built with the three-argument
			// constructor.
			addSlide(TurrisHelpSlideFragment.createInstance(
					introPageDefinition.image,
					introPageDefinition.getPositionNumberString() + getText(introPageDefinition.title).toString(),
					getText(introPageDefinition.description).toString()
			), introPageDefinition.buttonAction != null ?
					new MessageButtonBehaviour(introPageDefinition.buttonAction, getString(introPageDefinition.buttonTitle))
					: null);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.button_next);
		((OverScrollViewPager) findViewById(R.id.view_pager_slides))
				.getOverScrollView()
				.addOnPageChangeListener(new CustomViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(final int state) {
					}

					@Override
					public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(final int position) {
						// With three help pages the positions run 0..3, so position 3 (==
						// values().length) is the final slide, where the next button fades out;
						// any other position fades it back in.
						if (position == IntroPages.values().length) {
							// The visibility check stops the fade from replaying when a swipe
							// lands on a page whose button state is already correct.
							if (nextButton.getVisibility() == View.VISIBLE) {
								nextButton.startAnimation(AnimationUtils.loadAnimation(IntroActivity.this, R.anim.fade_out));
								nextButton.setVisibility(View.INVISIBLE);
							}
						} else {
							if (nextButton.getVisibility() != View.VISIBLE) {
								nextButton.startAnimation(AnimationUtils.loadAnimation(IntroActivity.this, R.anim.fade_in));
								nextButton.setVisibility(View.VISIBLE);
							}
						}
					}
				});
		hideBackButton();
	}

	/**
	 * Used by finish() and by the OPEN_TOKEN_QR_CODE button action; the caller's context starts
	 * the activity.
	 */
	private static void goToQRScanner(Context context) {
		Intent intent = new Intent(context, ScannerActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Help slide that reads its image and texts from its argument Bundle, so the values stay with
	 * the fragment if the system recreates it.
	 */
	public static class TurrisHelpSlideFragment
			extends SlideFragment {
		private static final String IMAGE = "image";
		private static final String TITLE = "title";
		private static final String DESCRIPTION = "description";

		public static TurrisHelpSlideFragment createInstance(final int image, final String title, final String description) {
			TurrisHelpSlideFragment fragment = new TurrisHelpSlideFragment();
			Bundle args = new Bundle();
			args.putInt(IMAGE, image);
			args.putString(TITLE, title);
			args.putString(DESCRIPTION, description);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int backgroundColor() {
			return R.color.intro_slide_background_color;
		}

		@Override
		public int buttonsColor() {
			return R.color.intro_slide_components_color;
		}

		@Nullable
		@Override
		public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
			// Expects the arguments that createInstance puts in.
			Bundle args = getArguments();
			View view = inflater.inflate(R.layout.intro_help_slide_fragment, container, false);

			((ImageView) view.findViewById(R.id.intro_slide_top_image)).setImageResource(args.getInt(IMAGE));
			((TextView) view.findViewById(R.id.intro_slide_title)).setText(Utility.fromHtml(args.getString(TITLE)));
			((TextView) view.findViewById(R.id.intro_slide_description)).setText(Utility.fromHtml(args.getString(DESCRIPTION)));

			return view;
		}
	}

	public static class TurrisFirstSlideFragment
			extends SlideFragment {
		@Override
		public int backgroundColor() {
			return R.color.intro_slide_background_color;
		}

		@Override
		public int buttonsColor() {
			return R.color.intro_slide_components_color;
		}

		@Nullable
		@Override
		public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.intro_first_slide_fragment, container, false);
		}
	}

	/**
	 * Declaration order sets the slide order and the number in each title; a new constant adds a
	 * slide and moves the last-slide position that the page listener checks.
	 */
	public enum IntroPages {
		INSTALL_ACCESS_TOKENS(
				R.drawable.intro_page_install_access_tokens,
				R.string.intro_page_install_access_tokens_title,
				R.string.intro_page_install_access_tokens_description
		),
		GENERATE_ACCESS_TOKEN(
				R.drawable.intro_page_generate_access_token,
				R.string.intro_page_generate_access_token_title,
				R.string.intro_page_generate_access_token_description
		),
		OPEN_TOKEN_QR_CODE(
				R.drawable.intro_page_open_token_qr_code,
				R.string.intro_page_open_token_qr_code_title,
				R.string.intro_page_open_token_qr_code_description,
				R.string.intro_page_open_token_qr_code_scanner_action,
				view -> goToQRScanner(view.getContext())
		);

		private final int image;
		private final int title;
		private final int description;
		private final View.OnClickListener buttonAction;
		private final int buttonTitle;

		IntroPages(final int image, final int title, final int description) {
			// Pages without a button store -1 as the title and null as the action; onCreate treats
			// the null action as no button.
			this(image, title, description, -1, null);
		}

		IntroPages(final int image, final int title, final int description, final int buttonTitle, final View.OnClickListener buttonAction) {
			this.image = image;
			this.title = title;
			this.description = description;
			this.buttonAction = buttonAction;
			this.buttonTitle = buttonTitle;
		}

		protected String getPositionNumberString() {
			// ordinal() + 1 gives 1-based numbering, e.g. GENERATE_ACCESS_TOKEN (ordinal 1) yields
			// "2. ".
			return (this.ordinal() + 1) + ". ";
		}
	}
}
