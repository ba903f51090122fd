/*
 * Shows a swipeable series of text pages taken from a string array resource, with a Next button
 * and a Skip button. The pager adapter makes one text view per array entry, and a page-change
 * listener relabels the button so that the last page reads Done. The Next button moves forward one
 * page, or on the last page ends the tutorial. Done, Skip and Back all end through finishTutorial,
 * which records that the tutorial was viewed before the screen closes.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.R;

/**
 * First-run walkthrough: a few pages of text. Leaving it (done, skip or back) marks the tutorial
 * viewed. Opened by the launcher, it then goes on to the studio choice or the main screen; opened
 * over the main screen, it just closes.
 */
public class TutorialActivity extends FMAActionBarActivity {

    private ViewPager pager;
    private Button nextButton;
    private String[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_tutorial, container);

        // The array length sets the page count for the adapter and decides which page is last for
        // the button label.
        pages = getResources().getStringArray(R.array.tutorial_pages);

        pager = (ViewPager) findViewById(R.id.tutorial_pager);
        pager.setAdapter(new TutorialPagerAdapter());
        // Swipes and Next-button moves both end up here, so the label follows whichever way the
        // page changed.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }
        });

        nextButton = (Button) findViewById(R.id.tutorial_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, Next on index 1 moves to index 2, while Next on index 2 gives
                // 3, which is not below 3, so the tutorial ends.
                int next = pager.getCurrentItem() + 1;
                if (next < pages.length) {
                    pager.setCurrentItem(next);
                } else {
                    finishTutorial();
                }
            }
        });
        findViewById(R.id.tutorial_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
        // Labels the starting page, since the listener above only hears page changes; with a
        // single page this shows Done at once.
        updateNextButton(pager.getCurrentItem());
    }

    /**
     * Back never steps to an earlier page; it ends the tutorial just as Skip does.
     */
    @Override
    public void onBackPressed() {
        finishTutorial();
    }

    private void updateNextButton(int position) {
        // Done only on index pages.length - 1; with an empty array that index is -1, so the label
        // stays Next.
        nextButton.setText(position == pages.length - 1 ? R.string.tutorial_done : R.string.next_label);
    }

    private void finishTutorial() {
        // Every exit path calls this, so the viewed flag is set however the user leaves.
        getFMAApplication().setTutorialViewed();
        // Alone in its task it was opened by the launcher, which left the route to this screen.
        if (isTaskRoot()) {
            SplashActivity.startNextScreen(this, null);
        }
        finish();
    }

    /**
     * instantiateItem returns the inflated view itself as the page key, which isViewFromObject
     * matches by identity and destroyItem removes from the pager.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = (TextView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.tutorial_page, container, false);
            page.setText(pages[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
