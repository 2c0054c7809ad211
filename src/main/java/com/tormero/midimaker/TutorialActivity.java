/*
 * Shows one TextView per string of the tutorial_pages array, inflated on demand by the pager
 * adapter and removed when evicted. The button moves one page on per click. Reaching the last page
 * changes its label to done, and a click there starts MainActivity and closes the tutorial.
 */
package com.tormero.midimaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tormero.midimaker.widget.NoScrollViewPager;

/**
 * Text pages in a pager that does not swipe; the next button moves on and, on the last page,
 * reads done and returns to MainActivity.
 */
public class TutorialActivity extends Activity implements View.OnClickListener {
    private NoScrollViewPager pager;
    private Button nextButton;
    private String[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // Loaded before the adapter is set, since getCount and instantiateItem read it.
        pages = getResources().getStringArray(R.array.tutorial_pages);
        pager = (NoScrollViewPager)findViewById(R.id.tutorialPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The key object returned by instantiateItem is the page view itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflated without attaching so that addView can attach it explicitly.
                TextView page = (TextView)getLayoutInflater().inflate(R.layout.tutorial_page, container, false);
                page.setText(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
            }
        });
        nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With 3 pages, at page 1 next is 2, the last, so the label becomes done; at page 2 next
        // is 3 and the tutorial ends. A single page ends on the first click.
        int next = pager.getCurrentItem() + 1;
        if (next < pages.length) {
            pager.setCurrentItem(next);
            if (next == pages.length - 1) {
                nextButton.setText(R.string.tutorial_done);
            }
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
