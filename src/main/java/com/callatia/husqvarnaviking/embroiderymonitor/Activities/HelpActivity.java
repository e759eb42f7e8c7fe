/*
 * Runs a three-page help walkthrough in a ViewPager2, with a row of dot indicators,
 * previous/next/done buttons and a background that changes color per page. onCreate looks up the
 * views and resolves the three page colors into colorList, then setupViewPager wires a page-change
 * callback and the button listeners. The callback is the single place that stores the current
 * page, repaints the indicators, sets the background and status bar colors and shows or hides the
 * buttons. The next and previous buttons only move the pager from the stored page and rely on that
 * callback to update everything else.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Activities;

import android.animation.ArgbEvaluator;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.callatia.husqvarnaviking.embroiderymonitor.Adapters.HelpPagerAdapter;
import com.callatia.husqvarnaviking.embroiderymonitor.R;

public class HelpActivity extends AppCompatActivity {
    /**
     * Index of the page last reported by onPageSelected; the next and previous buttons step from
     * this value.
     */
    private int page = 0;

    private HelpPagerAdapter mHelpPagerAdapter;
    private ViewPager2 mViewPager2;

    ImageView zero, one, two;
    ImageView [] indicators;
    /**
     * Background colors for pages 0, 1 and 2, in page order, so index i belongs to page i.
     */
    int [] colorList;
    ImageButton mDoneButton, mNextButton, mPreviousButton;

    FrameLayout mCoordinator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        mHelpPagerAdapter = new HelpPagerAdapter(this.getApplicationContext());
        mViewPager2 = findViewById(R.id.help_container);
        mViewPager2.setAdapter(mHelpPagerAdapter);

        zero = findViewById(R.id.intro_indicator_0);
        one = findViewById(R.id.intro_indicator_1);
        two = findViewById(R.id.intro_indicator_2);

        // The index in this array equals the page position, which updateIndicators relies on.
        indicators = new ImageView[] {zero, one, two };

        mDoneButton = findViewById(R.id.help_done);
        mNextButton = findViewById(R.id.help_next);
        mPreviousButton = findViewById(R.id.help_previous);

        mCoordinator = findViewById(R.id.main_content);

        colorList = new int[] {
                ContextCompat.getColor(getApplicationContext(), R.color.callaTia_background),
                ContextCompat.getColor(getApplicationContext(), R.color.callaTia_monitor_background),
                ContextCompat.getColor(getApplicationContext(), R.color.callaTia_design_positioning_background)
        };

        // Runs last because the callbacks it registers read colorList, indicators and the buttons
        // set above.
        setupViewPager();
    }

    private void setupViewPager(){

        final ArgbEvaluator evaluator = new ArgbEvaluator();

        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                // Blends from the current page's color toward the next page's color by the scroll
                // fraction; for example, halfway from page 0 to page 1 (offset 0.5) gives the
                // midpoint of colorList[0] and colorList[1]. Page 2 has no next page, so both ends
                // are colorList[2], which keeps the index inside the array.
                int primaryColor = (int) evaluator.evaluate(positionOffset, colorList[position], colorList[position == 2 ? position : position + 1]);
                mViewPager2.setBackgroundColor(primaryColor);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                if (position < 0) {
                    position = 0;
                }

                // Keeps page in step with swipes as well as button taps, so later button presses
                // start from the page actually shown.
                page = position;

                updateIndicators(page);

                // Sets the exact page color, because onPageScrolled leaves the blend wherever the
                // last scroll frame ended, and matches the status bar to it.
                switch (position) {
                    case 0:
                        mViewPager2.setBackgroundColor(colorList[0]);
                        getWindow().setStatusBarColor(colorList[0]);
                        break;
                    case 1:
                        mViewPager2.setBackgroundColor(colorList[1]);
                        getWindow().setStatusBarColor(colorList[1]);
                        break;
                    case 2:
                        mViewPager2.setBackgroundColor(colorList[2]);
                        getWindow().setStatusBarColor(colorList[2]);
                        break;
                }

                // Done appears only on the last page, where next is hidden; previous is hidden on
                // the first page.
                mDoneButton.setVisibility(
                        position == 2 ? View.VISIBLE : View.GONE
                );

                mNextButton.setVisibility(
                        position == 2 ? View.GONE : View.VISIBLE
                );

                mPreviousButton.setVisibility(
                        position > 0 ? View.VISIBLE : View.GONE
                );

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page = page + 1;
                // The page-change callback above then updates the indicators, colors and buttons
                // for the new page.
                mViewPager2.setCurrentItem(page, true);
            }
        });

        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page = page - 1;
                mViewPager2.setCurrentItem(page, true);
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Marks the dot at position as selected and every other dot as unselected.
     */
    void updateIndicators(int position) {
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(
                    i == position
                            ? R.drawable.circle_pagination_selected
                            : R.drawable.circle_pagination_unselected
            );
        }
    }
}
