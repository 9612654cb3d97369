/*
 * Builds a screen with a swipeable pager, a circle indicator bound to it, and an explain image
 * that reacts to paging. onCreateView inflates the layout, finds the pager and the image, then
 * wires the pager: it creates the inner adapter (whose constructor creates the page list), sets
 * it, adds a page listener and binds the indicator last. During a swipe the image rotates around
 * its X axis, and when a page settles the image switches to that page's explain image. The adapter
 * and the listener both read the shared mFragments list.
 */
package com.talmetec.teleyare.fragments.update;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.fragments.firststart.FirstStartPageFragment;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.views.ViewManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class UpdateFragment extends BaseFragment
{
  private Language      mLanguage;
  private View          mRootView;
  private ViewPager     mViewPager;
  private ImageView     mImgExplain;
  /**
   * Pages shown by the pager. m_init_mFragments creates this list empty when the adapter is built,
   * and getItem, getPageTitle and onPageSelected index it by page position.
   */
  private List<Fragment> mFragments;

  private CirclePageIndicator    mIndicator;
  private SectionsPagerAdapter   mViewPagerAdapter;

  /**
   * Implemented by the hosting activity to handle the start button.
   */
  public interface FirstStartFragmentListener
  {
    public void onStartClick();
  }

  public static UpdateFragment newInstance(int sectionNumber)
  {
    UpdateFragment fragment = new UpdateFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mLanguage = Language.getInstance(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.fragment_update,
        container, false);
    mRootView = rootView;

    mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
    m_init_imgExplain(rootView);
    m_init_viewPager(rootView);

    return rootView;
  }

  /**
   * Sets the start button's label from the language table and forwards clicks to the hosting
   * activity. That activity must implement FirstStartFragmentListener, or the cast throws
   * ClassCastException at click time.
   */
  private void m_init_btnStart(View rootView)
  {
    Button start = (Button)rootView.findViewById(R.id.btnStart);
    start.setText(mLanguage.getText("start"));
    rootView.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ((FirstStartFragmentListener)getActivity()).onStartClick();
      }
    });
  }

  /**
   * ViewPagerAdapter
   */
  private void m_init_viewPager(View rootView)
  {
    mViewPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

    // Keeps up to five pages on each side of the current one alive instead of recreating them on
    // swipe.
    mViewPager.setOffscreenPageLimit(5);
    mViewPager.setAdapter(mViewPagerAdapter);
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
        // positionOffset runs from 0 toward 1 across a swipe. It is passed with 0 and 360 to
        // ViewManager.getRatio, and the result becomes the image's X-axis rotation.
        mImgExplain.setRotationX(ViewManager.getRatio(positionOffset, 0 , 360));
      }

      @Override
      public void onPageSelected(int position)
      {
        // Every page must be a FirstStartPageFragment, or this cast throws when the page is
        // selected.
        FirstStartPageFragment fragmentOfCurrentPage = (FirstStartPageFragment)mFragments.get(position);
        int resId = fragmentOfCurrentPage.getExplainImageResId();
        mImgExplain.setImageResource(resId);
      }

      @Override
      public void onPageScrollStateChanged(int state)
      {
      }
    });

    // Bound last because CirclePageIndicator.setViewPager needs the pager to already have an
    // adapter.
    m_init_indicator(rootView);
  }

  private void m_init_indicator(View rootView)
  {
    mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
    mIndicator.setViewPager(mViewPager);
  }

  private void m_init_imgExplain(View rootView)
  {
    mImgExplain = (ImageView)rootView.findViewById(R.id.imgExplain);
  }

  /**
   * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
   * one of the sections/tabs/pages.
   */
  public class SectionsPagerAdapter extends FragmentPagerAdapter
  {
    public SectionsPagerAdapter(FragmentManager fm)
    {
      super(fm);
      m_init_mFragments();
    }

    @Override
    public Fragment getItem(int position)
    {
      return mFragments.get(position);
    }

    @Override
    public int getCount()
    {
      return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      // Pages that are not BaseFragment get a null title.
      return ((mFragments.get(position))instanceof BaseFragment) ?
          ((BaseFragment)mFragments.get(position)).getTitle() : null;
    }
  }

  private void m_init_mFragments()
  {
    mFragments = new ArrayList<Fragment>();
  }

}
