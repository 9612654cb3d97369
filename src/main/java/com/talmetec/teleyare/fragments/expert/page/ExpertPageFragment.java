/*
 * Hosts four pages (immediate off work, working days, expert call log and turnover) in a tabbed
 * ViewPager built on the child fragment manager. After the view is created it requests the current
 * user's expert profile and fans each outcome out to every page that implements the profile
 * listener. A page-change listener compares the pager's reported position with the last settled
 * position to tell the drag direction, then passes each visible page an offset and a direction
 * flag through BaseFragment.onPageScrolled. mLanguage must be set in onCreate before onCreateView
 * runs, because the adapter builds the page titles from it.
 */
package com.talmetec.teleyare.fragments.expert.page;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.webservice.ExpertProfileWebService;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.fragments.TurnoverFragment;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.UserModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts four tabbed pages in a ViewPager and forwards the expert profile result to every page
 * that implements the profile listener.
 */
public class ExpertPageFragment extends BaseFragment {

	private static final String ARG_EXPERT = "ARG_EXPERT";

	private ViewPager mViewPager;
	private SectionsPagerAdapter mViewPagerAdapter;

	/**
	 * Built when the fragment object is constructed, so it takes the server time value current at
	 * that moment.
	 */
	private ExpertWorkingTimeController mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);

	/**
	 * Page index where the pager last came to rest with offset 0; starts at 0, the first page.
	 */
	private int mCurrentFragmentPosition;

	public static ExpertPageFragment newInstance() {
		ExpertPageFragment fragment = new ExpertPageFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	public ExpertPageFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_expert_page, container, false);

		m_init_viewPager(rootView);

		// Asked once the pager has laid out (and so attached) its pages, which the reply fills.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				m_makeRequestForExpertInfo();
			}
		});

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		mLanguage = Language.getInstance(getActivity());
	}

	private void m_makeRequestForExpertInfo() {
		String uuid = Social.getInstance(getActivity()).getUserUuid();
		new ExpertProfileWebService(getActivity()).makeRequestForExpertProfileByUuid(uuid, new ExpertProfileWebService.OnWebServiceExpertListener() {
			@Override
			public void onReceiveUserProfile(UserModel expertProfile) {
				// The list is filled by the adapter constructor in onCreateView; without it there
				// are no pages to notify.
				if (mFragments == null)
					return;

				// Only pages implementing the listener are told, such as the call log page; the
				// others are skipped.
				for (Fragment f : mFragments) {
					if (f instanceof ExpertProfileWebService.OnWebServiceExpertListener) {
						((ExpertProfileWebService.OnWebServiceExpertListener) f).onReceiveUserProfile(expertProfile);
					}
				}
			}

			@Override
			public void onNotFoundExpert() {
				if (mFragments == null)
					return;

				for (Fragment f : mFragments) {
					if (f instanceof ExpertProfileWebService.OnWebServiceExpertListener) {
						((ExpertProfileWebService.OnWebServiceExpertListener) f).onNotFoundExpert();
					}
				}
			}

			@Override
			public void onFail(Exception exp) {
				if (mFragments == null)
					return;

				for (Fragment f : mFragments) {
					if (f instanceof ExpertProfileWebService.OnWebServiceExpertListener) {
						((ExpertProfileWebService.OnWebServiceExpertListener) f).onFail(exp);
					}
				}
			}
		});
	}

	private void m_init_viewPager(View view) {
		// The child manager nests the pages in this fragment, so they are saved and restored with
		// it, which m_init_mFragments relies on.
		mViewPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// A limit of 5 exceeds the four pages, so all stay created and their views can receive
		// scroll callbacks.
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.setAdapter(mViewPagerAdapter);

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			boolean isGoingToRightPage;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the left page of the pair on screen. Settled on 1 and dragging
				// toward 2 gives position 1 with offset 0.3, so page 1 gets 0.7 with false and
				// page 2 gets 0.3 with true; dragging back toward 0 gives position 0 with offset
				// 0.7, so page 0 gets 0.3 with true and page 1 gets 0.7 with false.
				isGoingToRightPage = (position == mCurrentFragmentPosition);
				if (isGoingToRightPage) {
					Log.i("SSS", "RRR - Pos : " + position + " - " + positionOffset);
					((BaseFragment) mFragments.get(position)).onPageScrolled(position, 1 - positionOffset, positionOffsetPixels, false);

					int nextPos = position + 1;
					// On the last page there is no next page, so this check keeps get from going
					// past the end of the list.
					if (nextPos != mFragments.size())
						((BaseFragment) mFragments.get(nextPos)).onPageScrolled(position, positionOffset, positionOffsetPixels, true);
				} else {
					Log.w("SSS", "RRR - Pos : " + position + " - " + positionOffset);
					((BaseFragment) mFragments.get(position)).onPageScrolled(position, 1 - positionOffset, positionOffsetPixels, true);

					int nextPos = position + 1;
					if (nextPos != mFragments.size())
						((BaseFragment) mFragments.get(nextPos)).onPageScrolled(position, positionOffset, positionOffsetPixels, false);
				}

				// Offset 0 means the pager rests exactly on position, which becomes the reference
				// for the next drag.
				if (positionOffset == 0)
					mCurrentFragmentPosition = position;
			}

			@Override
			public void onPageSelected(int position) {
				((BaseFragment) mFragments.get(position)).onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.e("SSS", "State changed: " + state + "   cur pos : " + mCurrentFragmentPosition);
			}
		});

		// Adding tabs
		TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
		tabLayout.setupWithViewPager(mViewPager);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			m_init_mFragments(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Pages that are not a BaseFragment get a null tab title.
			return (mFragments.get(position) instanceof BaseFragment) ? ((BaseFragment) mFragments.get(position)).getTitle() : null;
		}

		private void m_init_mFragments(FragmentManager fm) {
			// After re-creation the child manager already holds the restored pages, so they are
			// reused; an empty result (null in old support libraries) means a first start.
			mFragments = fm.getFragments();

			if (mFragments == null || mFragments.isEmpty()) {
				mFragments = new ArrayList<>();

				mFragments.add(ExpertPageImmediatelyOffWorkFragment.newInstance(mLanguage.getText("immediately_off")));

				mFragments.add(ExpertPageWorkingDaysFragment.newInstance(mLanguage.getText("calendar")));

				mFragments.add(ExpertPageCallLogFragment.newInstance(mLanguage.getText("calls_to_expert")));

				mFragments.add(TurnoverFragment.newInstance(mLanguage.getText("account_turnover")));
			}
		}

	}

	/**
	 * Shared by the adapter, the page-change listener and the profile fan-out; assigned only in
	 * m_init_mFragments.
	 */
	private List<Fragment> mFragments;

	/**
	 * Reuses a fragment already registered under the class-name tag, otherwise replaces the
	 * container's content with a new one; commit is scheduled, so a new instance is returned
	 * before it is attached.
	 */
	public static ExpertPageFragment attach(FragmentManager fm, int frameContentResId) {
		String FRAGMENT_TAG = ExpertPageFragment.class.getSimpleName();
		ExpertPageFragment fragment = (ExpertPageFragment) fm.findFragmentByTag(FRAGMENT_TAG);

		if (fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			fragment = ExpertPageFragment.newInstance();
			ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
			ft.commit();
		}

		return fragment;
	}
}
