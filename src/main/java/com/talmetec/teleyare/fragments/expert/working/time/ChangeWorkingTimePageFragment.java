package com.talmetec.teleyare.fragments.expert.working.time;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.BaseFragment;

/**
 * One page of ChangeWorkingTimeFragment: a 24-hour TimePicker for the start ("from") or the end of
 * a working time. Every change of the picker is reported to the listener.
 */
public class ChangeWorkingTimePageFragment extends BaseFragment {

	private static final String ARG_HOUR = "ARG_HOUR";
	private static final String ARG_MINUTE = "ARG_MINUTE";
	private static final String ARG_IS_FROM = "ARG_IS_FROM";

	private OnChangeWorkingTimePageFragmentListener mListener;

	public static ChangeWorkingTimePageFragment newInstance(String title, int hour, int minute, boolean isFrom) {
		ChangeWorkingTimePageFragment fragment = new ChangeWorkingTimePageFragment();
		// The tab title is read before onCreate, so it goes into the field as well.
		fragment.mTitle = title;
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putInt(ARG_HOUR, hour);
		args.putInt(ARG_MINUTE, minute);
		args.putBoolean(ARG_IS_FROM, isFrom);
		fragment.setArguments(args);
		return fragment;
	}

	public ChangeWorkingTimePageFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TimePicker timePicker = (TimePicker) inflater.inflate(R.layout.fragment_change_working_time_page, container, false);
		final boolean isFrom = getArguments().getBoolean(ARG_IS_FROM);
		timePicker.setIs24HourView(true);
		// Set before the listener, so the initial time is not reported as a change.
		timePicker.setCurrentHour(getArguments().getInt(ARG_HOUR));
		timePicker.setCurrentMinute(getArguments().getInt(ARG_MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// The listener may be set after the view exists, so it is read at each change.
				if (mListener != null)
					mListener.onChangeWorkingTime(hourOfDay, minute, isFrom);
			}
		});
		return timePicker;
	}

	public void setOnChangeWorkingTimePageFragmentListener(OnChangeWorkingTimePageFragmentListener listener) {
		mListener = listener;
	}

	public interface OnChangeWorkingTimePageFragmentListener {
		void onChangeWorkingTime(int hour, int minute, boolean isFrom);
	}
}
