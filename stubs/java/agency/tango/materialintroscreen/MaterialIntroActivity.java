/*
 * Stand-in for material-intro-screen's MaterialIntroActivity: a small working replacement written
 * for this project.
 */
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.CustomViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import agency.tango.materialintroscreen.widgets.OverScrollViewPager;
import cz.selteza.turris.R;

/**
 * An intro made of slides in a pager. The next button moves one slide on, and a drag on past the
 * last slide ends the intro with {@link #finish()}. A slide added with a
 * {@link MessageButtonBehaviour} shows the message button.
 */
public class MaterialIntroActivity extends AppCompatActivity {

    private final List<SlideFragment> slides = new ArrayList<>();

    private final List<MessageButtonBehaviour> messageButtonBehaviours = new ArrayList<>();

    private View background;

    private CustomViewPager viewPager;

    private SlidesAdapter adapter;

    private ImageButton backButton;

    private ImageButton nextButton;

    private Button messageButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_screen_activity);

        background = findViewById(R.id.intro_screen_background);
        // The back button gets no click listener in this stub, unlike material-intro-screen, whose
        // back button moves to the previous slide.
        backButton = (ImageButton) findViewById(R.id.button_back);
        nextButton = (ImageButton) findViewById(R.id.button_next);
        messageButton = (Button) findViewById(R.id.button_message);

        final OverScrollViewPager overScrollViewPager = (OverScrollViewPager) findViewById(R.id.view_pager_slides);
        overScrollViewPager.setOnOverScrolledListener(this::finish);
        viewPager = overScrollViewPager.getOverScrollView();
        adapter = new SlidesAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new CustomViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSlide(position);
            }
        });

        // the pager keeps the position within its slides
        nextButton.setOnClickListener(view -> viewPager.setCurrentItem(viewPager.getCurrentItem() + 1));
    }

    /**
     * Adds a slide without a message button.
     */
    public void addSlide(SlideFragment slideFragment) {
        addSlide(slideFragment, null);
    }

    /**
     * Adds a slide after the others.
     *
     * @param slideFragment          the slide
     * @param messageButtonBehaviour the message button of the slide, or null for none
     */
    public void addSlide(SlideFragment slideFragment, @Nullable MessageButtonBehaviour messageButtonBehaviour) {
        slides.add(slideFragment);
        messageButtonBehaviours.add(messageButtonBehaviour);
        adapter.notifyDataSetChanged();
        showSlide(viewPager.getCurrentItem());
    }

    /**
     * Hides the back button for good.
     */
    public void hideBackButton() {
        backButton.setVisibility(View.GONE);
    }

    /**
     * Paints the background and the buttons in the slide's colours and sets up its message button.
     */
    private void showSlide(int position) {
        final SlideFragment slide = slides.get(position);
        background.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        final int buttonsColor = ContextCompat.getColor(this, slide.buttonsColor());
        nextButton.setColorFilter(buttonsColor);
        messageButton.setTextColor(buttonsColor);

        final MessageButtonBehaviour messageButtonBehaviour = messageButtonBehaviours.get(position);
        if (messageButtonBehaviour != null) {
            messageButton.setText(messageButtonBehaviour.getMessageButtonText());
            messageButton.setOnClickListener(messageButtonBehaviour.getClickListener());
            messageButton.setVisibility(View.VISIBLE);
        } else {
            messageButton.setOnClickListener(null);
            messageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the pager the added slides.
     */
    private class SlidesAdapter extends FragmentPagerAdapter {

        SlidesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return slides.get(position);
        }

        @Override
        public int getCount() {
            return slides.size();
        }
    }
}
