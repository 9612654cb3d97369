/*
 * Lets an expert add or edit one weekly working-time slot (weekday, start time, end time) and send
 * it to a web service. onCreate picks the mode from the argument. With no model it is add mode: a
 * new model ending at 23:59, plus a visible weekday spinner. Otherwise the fragment edits a clone
 * of the given model. Two child pages, start and end, report picker changes through a listener
 * into the shared mExpertWorkingTimeModel, and each change redraws the summary text. OK builds a
 * rounded copy, checks isValid and posts it; the screen is left through onBackPressed whether the
 * request succeeds or fails.
 */
package com.talmetec.teleyare.fragments.expert.working.time;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeWorkingTimeFragment extends BaseFragment {

	private ProgressDialog progressDialog;
	private Button btnOK;
	private Button btnCancel;
	private TextView tvWeekdayName;
	private TextView tvWorkingTime;
	private Spinner spinner;
	private ExpertWorkingTimeModel mExpertWorkingTimeModel;
	private ViewPager mViewPager;
	private SectionsPagerAdapter mViewPagerAdapter;
	private boolean mIsAddMode;
	private List<Fragment> mFragments;

	private static final String ARG_EXPERT_WORKING_MODEL = "ARG_EXPERT_WORKING_MODEL";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires arguments set through newInstance. The key may hold null, and null is what
		// selects add mode.
		mExpertWorkingTimeModel = (ExpertWorkingTimeModel) getArguments().get(ARG_EXPERT_WORKING_MODEL);
		if(mExpertWorkingTimeModel == null) {
			mIsAddMode = true;
			mExpertWorkingTimeModel = new ExpertWorkingTimeModel();
			// The default end of 23:59 is rounded to 24:00 when the slot is read back by
			// m_getExpertWorkingTime_fromUI.
			mExpertWorkingTimeModel.setToHour(23);
			mExpertWorkingTimeModel.setToMin(59);
		}
		else {
			mExpertWorkingTimeModel = mExpertWorkingTimeModel.clone();
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_change_working_time, container, false);
		
		// tvWorkingTime must exist before the spinner and pager are set up, because their
		// callbacks call m_fill_tvWorkingTime, which writes to that view.
		m_init_btnOK(rootView);
		m_init_btnCancel(rootView);
		m_init_fromTimePicker(rootView);
		m_init_toTimePicker(rootView);
		m_init_tvWeekdayName(rootView);
		m_init_tvWorkingTime(rootView);
		m_init_viewPager(rootView);
		m_init_spinner(rootView);
		
		return rootView;
	}

	private void m_init_spinner(View rootView) {
		spinner = (Spinner) rootView.findViewById(R.id.spinner);
		if(mIsAddMode) {
			ArrayList<String> weekdayList = new ArrayList<>();

			// The array holds language keys, translated one by one. A list position matches the
			// same array index that m_fill_tvWorkingTime uses to look up the weekday name.
			for(String weekday_key : getResources().getStringArray(R.array.weekdayNames)) {
				weekdayList.add(mLanguage.getText(weekday_key));
			}

			spinner.setAdapter(new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_spinner_dropdown_item, weekdayList));

			spinner.setVisibility(View.VISIBLE);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					// The selected position is stored directly as the day of week. For example,
					// picking the third entry stores 2.
					mExpertWorkingTimeModel.setDayOfWeek(spinner.getSelectedItemPosition());
					m_fill_tvWorkingTime(mExpertWorkingTimeModel);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
		}
		else {
			spinner.setVisibility(View.GONE);
		}
	}

	private void m_init_btnOK(View rootView) {
		Button btnSend = (Button) rootView.findViewById(R.id.btnOK);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ExpertWorkingTimeModel expertWorkingTimeModel = m_getExpertWorkingTime_fromUI();
				// Validity is checked on the rounded copy, so an end of 23:58 is judged as 24:00.
				if(expertWorkingTimeModel.isValid()) {
					m_makeRequestForChangeWorkingTimeOfExpert(expertWorkingTimeModel);
				}
				else {
					Toast.makeText(getContext(), mLanguage.getText("invalid_working_time"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void m_init_btnCancel(final View rootView) {
		Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getBaseActivity().onBackPressed();
			}
		});
	}

	private void m_init_tvWorkingTime(View rootView) {
		tvWorkingTime = (TextView) rootView.findViewById(R.id.tvWorkingTime);
		m_fill_tvWorkingTime(mExpertWorkingTimeModel);
	}

	private void m_fill_tvWorkingTime(ExpertWorkingTimeModel model) {
		// The format text is looked up through mLanguage using a key held in string resources. It
		// receives four numbers: start hour, start minute, end hour, end minute.
		CharSequence from_time_to_time = String.format(mLanguage.getText(getString(R.string.format_from_time_to_time)),
				model.getFromHour(),
				model.getFromMin(),
				model.getToHour(),
				model.getToMin());

		// getDayOfWeek must be a valid index into weekdayNames, or this line throws
		// ArrayIndexOutOfBoundsException.
		CharSequence weekdayName = mLanguage.getText(getResources().getStringArray(R.array.weekdayNames)[model.getDayOfWeek()]);

		tvWorkingTime.setText(weekdayName + " , " + from_time_to_time);

		// Colour 0 is fully transparent, so a valid slot shows no highlight and an invalid one
		// gets the error background.
		tvWorkingTime.setBackgroundColor(model.isValid() ? 0 : getResources().getColor(R.color.backgroundColorError));
	}

	private void m_init_toTimePicker(View rootView) {
	}

	private void m_init_fromTimePicker(View rootView) {
	}

	private void m_init_tvWeekdayName(View rootView) {
		tvWeekdayName = (TextView) rootView.findViewById(R.id.tvWeekdayName);
		getBaseActivity().getResources().getStringArray(R.array.weekdayNames);
	}

	private void m_init_viewPager(View rootView) {
		mViewPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

		mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		// There are only two pages, so a limit of 5 keeps both page fragments alive while the user
		// swipes between them.
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Tab labels come from SectionsPagerAdapter.getPageTitle.
		TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
		if (tabLayout != null) {
			tabLayout.setupWithViewPager(mViewPager);
		}
	}

	private void m_makeRequestForChangeWorkingTimeOfExpert(ExpertWorkingTimeModel expertWorkingTimeModel) {


		ModuleWebservice module = new ModuleWebservice(getContext());

		ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {

			@Override
			public void onDataReceive(String response, boolean isFromCache) {
			try {
				// The screen is left once, here on SUCCESS or in onFail. Any other result, and any
				// unparsable JSON, goes to onFail.
				JSONObject jsonObject = new JSONObject(response);
				String result = jsonObject.getString("result");

				if (result.equals("SUCCESS")) {
					getBaseActivity().onBackPressed();
					Toast.makeText(getContext(), mLanguage.getText("propose_category_sent_successfully"), Toast.LENGTH_SHORT).show();
					ViewManager.getInstance().hidePleaseWaitDialog();

				} else {
					onFail(new Exception());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				onFail(e);
			}
			}

			@Override
			public void onFail(Exception exception) {
				// This is reached both for network failures and from onDataReceive.
				getBaseActivity().onBackPressed();
			}
		};


		ArrayList<NameValuePair> params = new ArrayList<>(); //prepare data
		HashMap<String,String> paramsMap = new HashMap<>();
		// The map is serialised by Gson into one JSON object and sent as the single form field
		// "data". Key order follows HashMap iteration, so it is unspecified.
		paramsMap.put("suggesterUserUuid", "" + expertWorkingTimeModel.getFromHour());
		paramsMap.put("suggestionBox", "ANDROID_APP_SUGGEST_NEW_CATEGORY");
		paramsMap.put("type", "2");

		Gson gson = new Gson();
		String jsonData = gson.toJson(paramsMap);

		Log.i("LOG",jsonData);

		params.add(new BasicNameValuePair("data", jsonData));

		module.url(G.BASE_URL_MOBILE_API_v1 + "sendSuggestion"); //set module parameters
		module.inputArguments(params);
		module.setOnModuleWebserviceListener(listener);

		module.request();
	}

    private ExpertWorkingTimeModel m_getExpertWorkingTime_fromUI() {
		// The pickers are in the pages, which report every change into mExpertWorkingTimeModel.
		ExpertWorkingTimeModel workingTime = mExpertWorkingTimeModel.clone();

		// A minute above 55 at hour 23 becomes 24:00. For example, 23:59 becomes 24:00, while
		// 23:55 stays as it is. Only the clone changes, so the summary text still shows 23:59.
		if(workingTime.getFromHour() == 23 && workingTime.getFromMin() > 55) {
			workingTime.setFromHour((byte) 24);
			workingTime.setFromMin((byte) 0);
		}

		if(workingTime.getToHour() == 23 && workingTime.getToMin() > 55) {
			workingTime.setToHour((byte) 24);
			workingTime.setToMin((byte) 0);
		}

		return workingTime;
	}

    public ChangeWorkingTimeFragment() {
    	super();
	}

	/**
	 * A null model is allowed and means add mode. The model must be Parcelable, since it is stored
	 * with putParcelable.
	 */
	public static ChangeWorkingTimeFragment newInstance(ExpertWorkingTimeModel expertWorkingTimeModel) {
		ChangeWorkingTimeFragment fragment = new ChangeWorkingTimeFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_EXPERT_WORKING_MODEL, expertWorkingTimeModel);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * When a fragment with this tag already exists, it is returned as is and the given model is
	 * ignored. The replace is committed asynchronously.
	 */
	public static ChangeWorkingTimeFragment attach(FragmentManager fm, int frameContentResId, ExpertWorkingTimeModel expertWorkingTimeModel) {
		final String FRAGMENT_TAG = ChangeWorkingTimeFragment.class.getSimpleName();

		ChangeWorkingTimeFragment fragment = (ChangeWorkingTimeFragment) fm.findFragmentByTag(FRAGMENT_TAG);
		if(fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);

			fragment = newInstance(expertWorkingTimeModel);

			ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
			ft.commit();
		}

		return fragment;
	}

	/**
	 * An inner class, so it reads and assigns the outer fragment's mFragments and
	 * mExpertWorkingTimeModel.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

			m_init_mFragments(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Page 0 is the start-time page and page 1 the end-time page, matching the order in
			// which they are added.
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Returns null, meaning no tab label, for a page that is not a BaseFragment.
			return mFragments.get(position) instanceof BaseFragment ? ((BaseFragment)mFragments.get(position)).getTitle() : null;
		}

		private void m_init_mFragments(FragmentManager fm) {
			// Fragments already held by the child FragmentManager are reused, for example after
			// recreation. New pages are built only when getFragments() returns none (empty, or null
			// in old support libraries).
			mFragments = fm.getFragments();
			if(mFragments == null || mFragments.isEmpty()) {
				mFragments = new ArrayList<>();

				mFragments.add(ChangeWorkingTimePageFragment.newInstance(
						mLanguage.getText("from_time"),
						mExpertWorkingTimeModel.getFromHour(),
						mExpertWorkingTimeModel.getFromMin(),
						true));

				mFragments.add(ChangeWorkingTimePageFragment.newInstance(
						mLanguage.getText("to_time"),
						mExpertWorkingTimeModel.getToHour(),
						mExpertWorkingTimeModel.getToMin(),
						false));
			}

			ChangeWorkingTimePageFragment.OnChangeWorkingTimePageFragmentListener changeWorkingTimeListener = new ChangeWorkingTimePageFragment.OnChangeWorkingTimePageFragmentListener() {
				@Override
				public void onChangeWorkingTime(int hour, int min, boolean isFrom) {
					// Writes into the shared model, not a copy, so the OK button later reads these
					// values through m_getExpertWorkingTime_fromUI.
					ExpertWorkingTimeModel model = mExpertWorkingTimeModel;
					if (isFrom) {
						model.setFromHour(hour);
						model.setFromMin(min);
					} else {
						model.setToHour(hour);
						model.setToMin(min);
					}

					m_fill_tvWorkingTime(model);
				}
			};

			// The listener is reattached every time the adapter is built, so reused pages report
			// to this fragment's current model. Each child fragment must be a
			// ChangeWorkingTimePageFragment, or the cast throws ClassCastException.
			for(Fragment fragment : mFragments) {
				((ChangeWorkingTimePageFragment) fragment)
						.setOnChangeWorkingTimePageFragmentListener(
								changeWorkingTimeListener);
			}
		}
	}
}
