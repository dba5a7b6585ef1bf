package com.dravadex.facefeed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The main screen: three swiped pages, Inbox (0), Facefeed (1, where it opens) and Friends (2).
 * The fragments read the pager and the stored token through the static fields.
 */
public class ScrollViewActivity extends FragmentActivity {
	public static ViewPager viewPager;
	public static String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scrollview);
		MyApplication app = (MyApplication) getApplicationContext();
		// Set before the pager creates any fragment, since their downloads read it.
		token = app.preferences.getString("token", ".");

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0)
					return new Inbox();
				if (position == 2)
					return new Friends();
				return new Facefeed();
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		viewPager.setCurrentItem(1);
	}
}
